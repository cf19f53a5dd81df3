/*
 * Immutable barcode element: a frame plus data template, symbology, module width, quiet zone and a
 * text flag. The constructor throws NullPointerException naming any null frame, template or
 * symbology, then hands both sizes to Checks.
 */
package com.caldarel.barcodelabel.model.element;

import com.caldarel.barcodelabel.model.internal.Checks;

import java.util.Objects;

public record BarcodeElement(
        ElementFrame frame,
        String dataTemplate,
        Symbology symbology,
        double moduleWidthMm,
        double quietZoneMm,
        boolean showHumanReadableText) implements LabelElement {

    public BarcodeElement {
        Objects.requireNonNull(frame, "frame");
        Objects.requireNonNull(dataTemplate, "dataTemplate");
        Objects.requireNonNull(symbology, "symbology");
        Checks.requirePositive(moduleWidthMm, "moduleWidthMm");
        Checks.requireNonNegative(quietZoneMm, "quietZoneMm");
    }
}
