/*
 * Horizontal alignment values stored in a TextElement's alignment field.
 */
package com.caldarel.barcodelabel.model.element;

public enum TextAlignment {
    LEFT,
    CENTER,
    RIGHT
}
