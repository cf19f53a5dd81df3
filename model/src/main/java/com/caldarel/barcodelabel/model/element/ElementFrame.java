/*
 * Placement data shared by the element records: identity, display name, millimetre bounds,
 * rotation, stacking order and visible and locked flags. The compact constructor rejects null
 * fields and blank names.
 */
package com.caldarel.barcodelabel.model.element;

import com.caldarel.barcodelabel.model.geometry.RectMm;
import com.caldarel.barcodelabel.model.internal.Checks;

import java.util.Objects;
import java.util.UUID;

public record ElementFrame(
        UUID id,
        String name,
        RectMm bounds,
        double rotationDegrees,
        int zIndex,
        boolean visible,
        boolean locked) {

    public ElementFrame {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(bounds, "bounds");
        // isBlank also rejects whitespace-only names, so a name of "  " throws
        // IllegalArgumentException, not just "".
        if (name.isBlank()) {
            throw new IllegalArgumentException("name must not be blank");
        }
        Checks.requireFinite(rotationDegrees, "rotationDegrees");
    }

    public static ElementFrame create(String name, RectMm bounds, int zIndex) {
        // Each call draws a fresh random UUID and starts the frame unrotated, visible and
        // unlocked.
        return new ElementFrame(UUID.randomUUID(), name, bounds, 0, zIndex, true, false);
    }
}
