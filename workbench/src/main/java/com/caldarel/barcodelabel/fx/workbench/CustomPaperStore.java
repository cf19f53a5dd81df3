package com.caldarel.barcodelabel.fx.workbench;

import com.caldarel.barcodelabel.workflow.paper.PaperPreset;

import java.util.List;
import java.util.prefs.Preferences;

/**
 * Persists the operator's own paper presets.
 */
public interface CustomPaperStore {

    /** Every saved preset. */
    List<PaperPreset> load();

    /** Replaces the saved set with {@code presets}. */
    void save(List<PaperPreset> presets);

    /** A store that keeps presets in memory only. */
    static CustomPaperStore inMemory() {
        // Keeps presets only for the life of this object; nothing survives a restart.
        return new CustomPaperStore() {
            private List<PaperPreset> saved = List.of();

            @Override
            public List<PaperPreset> load() {
                return saved;
            }

            @Override
            public void save(List<PaperPreset> presets) {
                // Saves a snapshot, so later changes to the caller's list do not affect it.
                // List.copyOf throws on null elements. load returns this unmodifiable list itself.
                saved = List.copyOf(presets);
            }
        };
    }

    /** A store backed by the given preferences node. */
    static CustomPaperStore preferences(
            Preferences node) {
        return new PreferencesPaperStore(node);
    }
}
