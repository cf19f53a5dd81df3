package com.caldarel.barcodelabel.fx.i18n;

import java.util.Locale;

import javafx.geometry.NodeOrientation;

/** The two interface languages, each carrying what a {@code Locale} alone cannot: layout. */
public enum UiLanguage {

    ARABIC("ar", "العربية", NodeOrientation.RIGHT_TO_LEFT),
    ENGLISH("en", "English", NodeOrientation.LEFT_TO_RIGHT);

    private final String tag;
    private final String nativeName;
    private final NodeOrientation orientation;

    UiLanguage(String tag, String nativeName, NodeOrientation orientation) {
        this.tag = tag;
        this.nativeName = nativeName;
        this.orientation = orientation;
    }

    /** The BCP&nbsp;47 language tag used to pick the {@code *_ar.properties} / {@code *_en.properties} file. */
    public String tag() {
        return tag;
    }

    /** The language's name in itself, for the switcher. */
    public String nativeName() {
        return nativeName;
    }

    /** The layout direction of the interface in this language. */
    public NodeOrientation orientation() {
        return orientation;
    }

    /**
     * A new Locale is built from the tag on each call.
     */
    public Locale locale() {
        return Locale.forLanguageTag(tag);
    }

    /** Reverses {@link #tag()}; a null or unknown tag gives {@code fallback}. */
    public static UiLanguage fromTag(String tag, UiLanguage fallback) {
        if (tag != null) {
            // Only the primary subtag is compared, after trimming and lower-casing. So "AR-EG" and
            // " en_US" resolve to ARABIC and ENGLISH, and a region never changes the result.
            String primary = tag.trim().toLowerCase(Locale.ROOT).split("[-_]", 2)[0];
            for (UiLanguage value : values()) {
                if (value.tag.equals(primary)) {
                    return value;
                }
            }
        }
        return fallback;
    }

    @Override
    public String toString() {
        return nativeName;
    }
}
