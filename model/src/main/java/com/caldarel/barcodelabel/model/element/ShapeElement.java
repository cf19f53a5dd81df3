/*
 * Shape element: a frame, shape kind, stroke and fill colours, and stroke width. The constructor
 * rejects nulls and passes the width to Checks.requireNonNegative.
 */
package com.caldarel.barcodelabel.model.element;

import com.caldarel.barcodelabel.model.internal.Checks;

import java.util.Objects;

public record ShapeElement(
        ElementFrame frame,
        ShapeType shapeType,
        String strokeColor,
        String fillColor,
        double strokeWidthMm) implements LabelElement {

    public ShapeElement {
        Objects.requireNonNull(frame, "frame");
        Objects.requireNonNull(shapeType, "shapeType");
        // Colours are plain strings; only null is rejected here, so their format is not checked.
        Objects.requireNonNull(strokeColor, "strokeColor");
        Objects.requireNonNull(fillColor, "fillColor");
        Checks.requireNonNegative(strokeWidthMm, "strokeWidthMm");
    }
}
