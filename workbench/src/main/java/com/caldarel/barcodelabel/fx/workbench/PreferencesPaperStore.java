/*
 * Keeps the preset list as child nodes named 0, 1, 2 and so on in list order. Each node holds the
 * preset's identity, mode, orientation, size and margins, plus grid keys only when the page has a
 * sheet layout. save deletes every child, rewrites the list and flushes. load reads children in
 * numeric order and rebuilds presets, skipping entries that fail, and returns an empty list when
 * the node cannot be read.
 */
package com.caldarel.barcodelabel.fx.workbench;

import com.caldarel.barcodelabel.model.geometry.DimensionsMm;
import com.caldarel.barcodelabel.model.geometry.InsetsMm;
import com.caldarel.barcodelabel.model.page.PageDefinition;
import com.caldarel.barcodelabel.model.page.PageMode;
import com.caldarel.barcodelabel.model.page.PageOrientation;
import com.caldarel.barcodelabel.model.page.SheetLayout;
import com.caldarel.barcodelabel.workflow.paper.PaperPreset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/** Stores each preset in its own numbered child node. */
final class PreferencesPaperStore implements CustomPaperStore {

    private final Preferences node;

    PreferencesPaperStore(Preferences node) {
        this.node = node;
    }

    @Override
    public List<PaperPreset> load() {
        try {
            List<PaperPreset> presets = new ArrayList<>();
            String[] children = node.childrenNames();
            Arrays.sort(children, Comparator
                    .comparingInt(PreferencesPaperStore::index));
            for (String child : children) {
                try {
                    presets.add(read(node.node(child)));
                } catch (RuntimeException ignored) {
                    // A partially written entry must not hide its peers.
                }
            }
            return List.copyOf(presets);
        } catch (BackingStoreException | IllegalStateException unavailable) {
            return List.of();
        }
    }

    @Override
    public void save(List<PaperPreset> presets) {
        try {
            for (String child : node.childrenNames()) {
                // Clearing first means that saving 3 presets over 5 leaves no children 3 and 4
                // behind.
                node.node(child).removeNode();
            }
            for (int i = 0; i < presets.size(); i++) {
                write(node.node(Integer.toString(i)), presets.get(i));
            }
            // Any BackingStoreException, here or in the loops above, is swallowed.
            node.flush();
        } catch (BackingStoreException ignored) {
            // Saving is best effort.
        }
    }

    private static void write(Preferences entry, PaperPreset preset) {
        PageDefinition page = preset.page();
        entry.put("id", preset.id());
        entry.put("name", preset.displayName());
        entry.put("category", preset.category());
        entry.put("mode", page.mode().name());
        entry.put("orientation", page.orientation().name());
        entry.putDouble("width", page.pageSize().width());
        entry.putDouble("height", page.pageSize().height());
        entry.putDouble("top", page.margins().top());
        entry.putDouble("right", page.margins().right());
        entry.putDouble("bottom", page.margins().bottom());
        entry.putDouble("left", page.margins().left());
        SheetLayout layout = page.sheetLayout();
        // Grid keys are written only when there is a layout; read() uses the presence of "columns"
        // to tell.
        if (layout != null) {
            entry.putInt("columns", layout.columns());
            entry.putInt("rows", layout.rows());
            entry.putDouble("labelWidth", layout.labelSize().width());
            entry.putDouble("labelHeight", layout.labelSize().height());
            entry.putDouble("horizontalGap", layout.horizontalGap());
            entry.putDouble("verticalGap", layout.verticalGap());
        }
    }

    private static PaperPreset read(Preferences entry) {
        PageMode mode = PageMode.valueOf(required(entry, "mode"));
        // getInt falls back to 0 for columns or rows that are present but not integers.
        SheetLayout layout = entry.get("columns", null) == null ? null
                : new SheetLayout(entry.getInt("columns", 0),
                entry.getInt("rows", 0),
                new DimensionsMm(number(entry, "labelWidth"),
                        number(entry, "labelHeight")),
                number(entry, "horizontalGap"),
                number(entry, "verticalGap"));
        PageDefinition page = new PageDefinition(mode,
                new DimensionsMm(number(entry, "width"),
                        number(entry, "height")),
                new InsetsMm(number(entry, "top"), number(entry, "right"),
                        number(entry, "bottom"), number(entry, "left")),
                PageOrientation.valueOf(
                        entry.get("orientation", PageOrientation.PORTRAIT.name())),
                mode == PageMode.SHEET ? layout : null);
        return new PaperPreset(required(entry, "id"),
                required(entry, "name"),
                entry.get("category", CustomPaperDialog.CATEGORY), page);
    }

    private static String required(Preferences entry, String key) {
        String value = entry.get(key, null);
        if (value == null) {
            throw new IllegalArgumentException("missing " + key);
        }
        return value;
    }

    private static double number(Preferences entry, String key) {
        // putDouble stores Double.toString text, which parseDouble reads back as the same value.
        return Double.parseDouble(required(entry, key));
    }

    private static int index(String child) {
        try {
            return Integer.parseInt(child);
        } catch (NumberFormatException malformed) {
            return Integer.MAX_VALUE;
        }
    }
}
