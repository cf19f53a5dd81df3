/*
 * Holds a fixed list of two built-in paper presets, one A4 label sheet and one 50 x 25 mm roll,
 * and finds a preset by its id.
 */
package com.caldarel.barcodelabel.workflow.paper;

import com.caldarel.barcodelabel.model.geometry.DimensionsMm;
import com.caldarel.barcodelabel.model.geometry.InsetsMm;
import com.caldarel.barcodelabel.model.page.PageDefinition;
import com.caldarel.barcodelabel.model.page.PageMode;
import com.caldarel.barcodelabel.model.page.PageOrientation;
import com.caldarel.barcodelabel.model.page.SheetLayout;

import java.util.List;
import java.util.Optional;

/** The built-in paper stocks: one label sheet and one roll. */
public final class PaperPresetRegistry {

    /**
     * The sums work out with 2.5 mm between the three columns and no gap between rows. Across, 3 ×
     * 63.5 + 2 × 2.5 + 2 × 7.25 = 210 mm, and down, 7 × 38.1 + 2 × 15.15 = 297 mm.
     */
    private static final List<PaperPreset> PRESETS = List.of(
            // 3 x 7 labels of 63.5 x 38.1 mm fill A4 exactly inside these margins.
            new PaperPreset("a4-3x7-63.5x38.1", "A4 3 x 7, 63.5 x 38.1 mm", "sheet",
                    PageDefinition.a4Sheet(new SheetLayout(3, 7, new DimensionsMm(63.5, 38.1), 2.5, 0),
                            new InsetsMm(15.15, 7.25, 15.15, 7.25))),
            new PaperPreset("roll-50x25", "Roll 50 x 25 mm", "roll",
                    new PageDefinition(PageMode.ROLL, new DimensionsMm(50, 25), InsetsMm.ZERO,
                            PageOrientation.PORTRAIT, null)));

    /**
     * Every call returns the same unmodifiable List.of instance, so callers cannot add or remove
     * presets.
     */
    public List<PaperPreset> all() {
        return PRESETS;
    }

    /**
     * This is a linear scan that returns the first preset whose id matches. An unknown id gives an
     * empty Optional, and so does a null id, because every id is non-null and equals(null) is
     * false.
     */
    public Optional<PaperPreset> find(String id) {
        return PRESETS.stream().filter(preset -> preset.id().equals(id)).findFirst();
    }
}
