/*
 * Text element: a frame, a text template, font family and size, colour, bold and italic flags and
 * alignment. The constructor throws NullPointerException for any null reference field.
 */
package com.caldarel.barcodelabel.model.element;

import com.caldarel.barcodelabel.model.internal.Checks;

import java.util.Objects;

public record TextElement(
        ElementFrame frame,
        String textTemplate,
        String fontFamily,
        double fontSizePoints,
        String color,
        boolean bold,
        boolean italic,
        TextAlignment alignment) implements LabelElement {

    public TextElement {
        Objects.requireNonNull(frame, "frame");
        Objects.requireNonNull(textTemplate, "textTemplate");
        Objects.requireNonNull(fontFamily, "fontFamily");
        Objects.requireNonNull(color, "color");
        Objects.requireNonNull(alignment, "alignment");
        // Font size is given in points, not millimetres; UnitConversions.pointsToMm converts when
        // layout needs millimetres.
        Checks.requirePositive(fontSizePoints, "fontSizePoints");
    }
}
