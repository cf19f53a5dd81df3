/*
 * Entry point to sheet pagination: layout builds a SheetPlan from the page, record count and start
 * slot.
 */
package com.caldarel.barcodelabel.print;

import com.caldarel.barcodelabel.model.page.PageDefinition;

import java.util.List;
import java.util.function.Function;

public final class SheetLayoutEngine {

    public SheetPlan layout(PageDefinition page, int recordCount, int startSlotIndex) {
        return new SheetPlan(page, recordCount, startSlotIndex);
    }

    /**
     * The identity projection means each get call builds its SheetPage afresh from the plan.
     */
    public List<SheetPage> plan(PageDefinition page, int recordCount, int startSlotIndex) {
        return layout(page, recordCount, startSlotIndex).pages(Function.identity());
    }
}
