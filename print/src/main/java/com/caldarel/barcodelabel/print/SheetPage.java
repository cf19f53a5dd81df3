/*
 * One page's index and its placements, held as an unmodifiable copy.
 */
package com.caldarel.barcodelabel.print;

import java.util.List;

public record SheetPage(int pageIndex, List<LabelPlacement> placements) {

    public SheetPage {
        placements = List.copyOf(placements);
    }
}
