/*
 * Stores one offset per printer and paper size as the text "h,v" under a derived preference key.
 * load falls back to PrintOffset.ZERO for absent or unreadable values. save flushes at once, so a
 * BackingStoreException reaches the caller.
 */
package com.caldarel.barcodelabel.fx.workbench;

import com.caldarel.barcodelabel.model.geometry.DimensionsMm;
import com.caldarel.barcodelabel.print.PrintOffset;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/** Persists user-entered mechanical offsets as JDK preferences. */
final class CalibrationStore {

    private final Preferences preferences;

    CalibrationStore(Preferences preferences) {
        this.preferences = preferences;
    }

    PrintOffset load(String printerName, DimensionsMm paper) {
        String value = preferences.get(key(printerName, paper), "");
        // The empty default splits into one part, so a missing entry returns ZERO.
        String[] axes = value.split(",", -1);
        if (axes.length != 2) {
            return PrintOffset.ZERO;
        }
        try {
            return new PrintOffset(
                    Double.parseDouble(axes[0]), Double.parseDouble(axes[1]));
        } catch (IllegalArgumentException malformed) {
            return PrintOffset.ZERO;
        }
    }

    void save(String printerName, DimensionsMm paper, PrintOffset offset)
            throws BackingStoreException {
        preferences.put(key(printerName, paper),
                offset.horizontalMm() + "," + offset.verticalMm());
        preferences.flush();
    }

    private static String key(String printerName, DimensionsMm paper) {
        // Locale.ROOT lower-casing makes printer names case-insensitive. The name-based UUID gives
        // a fixed 36-character key however long the name is, which stays within the Preferences
        // key-length limit. Sizes go through Double.toString, so 210.0 and 210.05 produce
        // different keys.
        String identity = printerName.toLowerCase(Locale.ROOT)
                + '\n' + paper.width() + 'x' + paper.height();
        return UUID.nameUUIDFromBytes(identity.getBytes(StandardCharsets.UTF_8))
                .toString();
    }
}
