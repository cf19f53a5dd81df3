/*
 * Marks the code points the requested font cannot show so they use the Dialog family instead. Text
 * the font fully covers gets one unchanged style run.
 */
package com.caldarel.barcodelabel.render.java2d;

import java.awt.Font;
import java.awt.font.TextAttribute;
import java.text.AttributedString;
import java.util.HashMap;
import java.util.Map;

/** Switches to the Dialog family for code points the requested font cannot display. */
final class FontFallback {

    private FontFallback() {
    }

    static AttributedString style(String text, Map<TextAttribute, ?> style) {
        var styled = new AttributedString(text, style);
        // canDisplayUpTo returns −1 when every character is displayable, so the common case skips
        // the per-character scan.
        var requested = Font.getFont(style);
        if (requested.canDisplayUpTo(text) == -1) {
            return styled;
        }
        var fallbackStyle = new HashMap<TextAttribute, Object>(style);
        fallbackStyle.put(TextAttribute.FAMILY, Font.DIALOG);
        var fallback = Font.getFont(fallbackStyle);
        // The loop walks by code point, so surrogate pairs are tested and styled as one character.
        // Only characters that Dialog can show but the requested font cannot are restyled.
        for (int index = 0; index < text.length();) {
            int codePoint = text.codePointAt(index);
            int next = index + Character.charCount(codePoint);
            if (!requested.canDisplay(codePoint) && fallback.canDisplay(codePoint)) {
                styled.addAttribute(TextAttribute.FAMILY, Font.DIALOG, index, next);
            }
            index = next;
        }
        return styled;
    }
}
