package com.caldarel.barcodelabel.print;

import com.caldarel.barcodelabel.model.geometry.DimensionsMm;
import com.caldarel.barcodelabel.model.geometry.RectMm;
import com.caldarel.barcodelabel.model.page.PageDefinition;
import com.caldarel.barcodelabel.model.page.PageMode;
import com.caldarel.barcodelabel.model.page.SheetLayout;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.RandomAccess;
import java.util.function.Function;

/**
 * <p>Pagination is arithmetic: the first page fills the empty slots up to the next page
 * boundary, every page after carries one full capacity worth of records.</p>
 */
public final class SheetPlan {

    private final PageDefinition page;
    private final int records;
    private final int startSlot;
    private final int capacity;
    private final int pageCount;

    SheetPlan(PageDefinition page, int records, int startSlot) {
        this.page = Objects.requireNonNull(page);
        if (records < 0) {
            throw new IllegalArgumentException("recordCount must be non-negative");
        }
        // Non-sheet pages hold one label each, so startSlot can then only be 0.
        this.capacity = page.mode() == PageMode.SHEET
                ? page.sheetLayout().labelsPerPage()
                : 1;
        if (startSlot < 0 || startSlot >= capacity) {
            throw new IllegalArgumentException("startSlotIndex must be within the first page");
        }
        this.records = records;
        this.startSlot = startSlot;
        // Computes ceil((records + startSlot) / capacity) in long to avoid overflow. With capacity
        // 10, startSlot 3 and 8 records, (8+3-1)/10+1 = 2 pages.
        this.pageCount = records == 0 ? 0 : (int) (((long) records + startSlot - 1) / capacity + 1);
    }

    public int pageCount() {
        return pageCount;
    }

    /** Absolute index of the first record landing on {@code pageIndex} (skips stand at 0). */
    private int firstRecord(int pageIndex) {
        // Skipped slots count as virtual records before index 0. With capacity 10 and startSlot 3,
        // page 1 starts at record 7. Clamping keeps page 0 at 0 and the end at records.
        return Math.clamp((long) pageIndex * capacity - startSlot, 0, records);
    }

    /** Number of labels that land on the inclusive page range — no per-page allocation. */
    public int placementCount(int from, int to) {
        // Out-of-range bounds are trimmed to existing pages; a range entirely outside them yields
        // 0.
        int first = Math.max(0, from);
        int last = Math.min(pageCount - 1, to);
        return last < first ? 0 : firstRecord(last + 1) - firstRecord(first);
    }

    public SheetPage pageAt(int index) {
        // With zero records there are no pages, so every index throws.
        Objects.checkIndex(index, pageCount);
        int first = firstRecord(index);
        int count = firstRecord(index + 1) - first;
        // Only the first page begins after skipped slots; later pages fill from slot 0.
        int firstSlot = index == 0 ? startSlot : 0;
        var placements = new ArrayList<LabelPlacement>(count);
        for (int i = 0; i < count; i++) {
            int slot = firstSlot + i;
            placements.add(new LabelPlacement(first + i, slot, boundsFor(slot)));
        }
        return new SheetPage(index, placements);
    }

    /**
     * A lazy, unmodifiable view of one {@code projection} of every page: it holds O(1)
     * regardless of page count, and pages materialize per access.
     */
    public <T> List<T> pages(Function<SheetPage, T> projection) {
        Objects.requireNonNull(projection);
        class Pages extends AbstractList<T> implements RandomAccess {
            @Override
            public int size() {
                return pageCount;
            }

            @Override
            public T get(int index) {
                return projection.apply(pageAt(index));
            }
        }
        // Each get builds a fresh SheetPage, so repeated access allocates again.
        return Collections.unmodifiableList(new Pages());
    }

    private RectMm boundsFor(int slot) {
        // Outside sheet mode every label takes the same rectangle at the top-left margin.
        if (page.mode() != PageMode.SHEET) {
            DimensionsMm size = page.labelSize();
            return new RectMm(page.margins().left(), page.margins().top(), size.width(), size.height());
        }
        SheetLayout layout = page.sheetLayout();
        // Slots run row-major: with 3 columns, slot 4 is row 1, column 1.
        int row = slot / layout.columns();
        int column = slot % layout.columns();
        double x = page.margins().left()
                + column * (layout.labelSize().width() + layout.horizontalGap());
        double y = page.margins().top()
                + row * (layout.labelSize().height() + layout.verticalGap());
        return new RectMm(x, y, layout.labelSize().width(), layout.labelSize().height());
    }
}
