package com.caldarel.barcodelabel.model.color;

import java.util.Locale;

/**
 * Reads the colour strings stored in elements: {@code #RRGGBB} as the properties panel writes it,
 * and {@code transparent} for shapes without a fill.
 */
public final class LabelColors {

    private static final int OPAQUE_BLACK = 0xFF000000;

    private LabelColors() {
    }

    /** Anything unreadable, null included, gives opaque black so a label still prints. */
    public static int toArgbOrBlack(String value) {
        if (value == null) {
            return OPAQUE_BLACK;
        }
        String color = value.strip().toLowerCase(Locale.ROOT);
        if (color.equals("transparent")) {
            return 0;
        }
        if (color.matches("#[0-9a-f]{6}")) {
            return OPAQUE_BLACK | Integer.parseInt(color.substring(1), 16);
        }
        return OPAQUE_BLACK;
    }
}
