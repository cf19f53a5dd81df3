/*
 * Four margin widths in millimetres, each passed to Checks.requireNonNegative.
 */
package com.caldarel.barcodelabel.model.geometry;

import com.caldarel.barcodelabel.model.internal.Checks;

public record InsetsMm(double top, double right, double bottom, double left) {

    /**
     * Shared instance for a page with no margins on any side.
     */
    public static final InsetsMm ZERO = new InsetsMm(0, 0, 0, 0);

    public InsetsMm {
        Checks.requireNonNegative(top, "top");
        Checks.requireNonNegative(right, "right");
        Checks.requireNonNegative(bottom, "bottom");
        Checks.requireNonNegative(left, "left");
    }
}
