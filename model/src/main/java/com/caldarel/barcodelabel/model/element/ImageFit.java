/*
 * The three modes an ImageElement's fit field can take.
 */
package com.caldarel.barcodelabel.model.element;

public enum ImageFit {
    CONTAIN,
    COVER,
    STRETCH
}
