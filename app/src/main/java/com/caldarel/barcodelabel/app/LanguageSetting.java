/*
 * Persists the chosen interface language as its tag under the key "language" in the user
 * preference node for the app's package. Being an interface, it lets other implementations be
 * passed to the app's constructor.
 */
package com.caldarel.barcodelabel.app;

import com.caldarel.barcodelabel.fx.i18n.UiLanguage;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

interface LanguageSetting {
    UiLanguage load();

    void save(UiLanguage language);

    static LanguageSetting preferences() {
        return new LanguageSetting() {
            private final Preferences node = Preferences.userNodeForPackage(BarcodeLabelSuiteApp.class);

            @Override
            public UiLanguage load() {
                // When no tag is stored, null goes to fromTag, which is also given ARABIC as the
                // fallback.
                return UiLanguage.fromTag(node.get("language", null), UiLanguage.ARABIC);
            }

            @Override
            public void save(UiLanguage language) {
                node.put("language", language.tag());
                try {
                    // flush() forces the write to the backing store now rather than at a later
                    // point.
                    node.flush();
                } catch (BackingStoreException ignored) {
                    // Failing to persist the choice is not fatal; the language still applies for this run.
                }
            }
        };
    }
}
