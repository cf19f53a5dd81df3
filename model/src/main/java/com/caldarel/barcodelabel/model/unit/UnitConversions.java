/*
 * Static conversions between millimetres, typographic points and device pixels, all routed through
 * inches. Both pixel conversions require a dpi value and pass it to Checks.requirePositive first.
 */
package com.caldarel.barcodelabel.model.unit;

import com.caldarel.barcodelabel.model.internal.Checks;

public final class UnitConversions {

    public static final double MILLIMETRES_PER_INCH = 25.4;
    public static final double POINTS_PER_INCH = 72.0;

    private UnitConversions() {
    }

    public static double mmToPoints(double millimetres) {
        // Multiplies before dividing: 25.4 mm gives 72 points, 10 mm gives about 28.35 points.
        return millimetres * POINTS_PER_INCH / MILLIMETRES_PER_INCH;
    }

    public static double pointsToMm(double points) {
        return points * MILLIMETRES_PER_INCH / POINTS_PER_INCH;
    }

    public static double mmToPixels(double millimetres, double dpi) {
        Checks.requirePositive(dpi, "dpi");
        // At 300 dpi, 25.4 mm gives 300 pixels and 10 mm about 118.11 pixels.
        return millimetres * dpi / MILLIMETRES_PER_INCH;
    }

    public static double pixelsToMm(double pixels, double dpi) {
        Checks.requirePositive(dpi, "dpi");
        return pixels * MILLIMETRES_PER_INCH / dpi;
    }
}
