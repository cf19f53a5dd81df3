/*
 * Width and height in millimetres, each passed to Checks.requirePositive when constructed.
 */
package com.caldarel.barcodelabel.model.geometry;

import com.caldarel.barcodelabel.model.internal.Checks;

public record DimensionsMm(double width, double height) {

    public DimensionsMm {
        Checks.requirePositive(width, "width");
        Checks.requirePositive(height, "height");
    }
}
