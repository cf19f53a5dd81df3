/*
 * The four shape kinds a ShapeElement's shapeType field can name.
 */
package com.caldarel.barcodelabel.model.element;

public enum ShapeType {
    LINE,
    RECTANGLE,
    ROUNDED_RECTANGLE,
    ELLIPSE
}
