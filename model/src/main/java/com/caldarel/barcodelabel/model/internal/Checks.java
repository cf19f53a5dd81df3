package com.caldarel.barcodelabel.model.internal;

/**
 * Argument checks shared by the model records. NaN and infinities fail every check; ints widen to
 * double.
 */
public final class Checks {

    private Checks() {
    }

    public static void requireFinite(double value, String name) {
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException(name + " must be finite");
        }
    }

    public static void requirePositive(double value, String name) {
        requireFinite(value, name);
        if (value <= 0) {
            throw new IllegalArgumentException(name + " must be positive");
        }
    }

    /** Zero passes. */
    public static void requireNonNegative(double value, String name) {
        requireFinite(value, name);
        if (value < 0) {
            throw new IllegalArgumentException(name + " must not be negative");
        }
    }
}
