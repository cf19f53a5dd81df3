/*
 * Horizontal and vertical shift in millimetres carried by a print request; ZERO means none.
 */
package com.caldarel.barcodelabel.print;

public record PrintOffset(double horizontalMm, double verticalMm) {

    public static final PrintOffset ZERO = new PrintOffset(0, 0);

    public PrintOffset {
        // Rejects NaN and infinities; negative values are allowed.
        if (!Double.isFinite(horizontalMm) || !Double.isFinite(verticalMm)) {
            throw new IllegalArgumentException("Print offsets must be finite");
        }
    }
}
