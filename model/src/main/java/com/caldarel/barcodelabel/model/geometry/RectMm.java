/*
 * Rectangle in millimetres whose position coordinates go to requireFinite and whose sizes go to
 * requirePositive.
 */
package com.caldarel.barcodelabel.model.geometry;

import com.caldarel.barcodelabel.model.internal.Checks;

public record RectMm(double x, double y, double width, double height) {

    public RectMm {
        Checks.requireFinite(x, "x");
        Checks.requireFinite(y, "y");
        Checks.requirePositive(width, "width");
        Checks.requirePositive(height, "height");
    }
}
