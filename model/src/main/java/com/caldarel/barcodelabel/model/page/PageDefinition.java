/*
 * Page setup for printing labels: mode, page size, margins, orientation and, for SHEET mode, a
 * grid layout. The constructor checks that the margins leave a printable area and that a sheet
 * grid fits inside it. labelSize then gives the size of one label: the grid cell in SHEET mode,
 * otherwise the whole area inside the margins.
 */
package com.caldarel.barcodelabel.model.page;

import com.caldarel.barcodelabel.model.geometry.DimensionsMm;
import com.caldarel.barcodelabel.model.geometry.InsetsMm;

import java.util.Objects;

public record PageDefinition(
        PageMode mode,
        DimensionsMm pageSize,
        InsetsMm margins,
        PageOrientation orientation,
        SheetLayout sheetLayout) {

    /**
     * Slack for floating-point sums: a grid may overrun the printable area by up to 0.01 mm and
     * still be accepted.
     */
    private static final double FIT_TOLERANCE_MM = 0.01;

    public PageDefinition {
        Objects.requireNonNull(mode, "mode");
        Objects.requireNonNull(pageSize, "pageSize");
        Objects.requireNonNull(margins, "margins");
        Objects.requireNonNull(orientation, "orientation");

        // Uses >= so margins that exactly consume the page fail; on a 210 mm wide page, left 105
        // plus right 105 throws.
        if (margins.left() + margins.right() >= pageSize.width()
                || margins.top() + margins.bottom() >= pageSize.height()) {
            throw new IllegalArgumentException("margins must leave a positive printable area");
        }
        if (mode == PageMode.SHEET && sheetLayout == null) {
            throw new IllegalArgumentException("sheetLayout is required for SHEET mode");
        }
        if (mode == PageMode.SHEET) {
            double availableWidth = pageSize.width() - margins.left() - margins.right();
            double availableHeight = pageSize.height() - margins.top() - margins.bottom();
            // A4 with 10 mm margins leaves 190 mm; three 63.5 mm columns with 2.5 mm gaps occupy
            // 195.5 mm, overrunning by 5.5 mm, so this throws.
            if (sheetLayout.occupiedWidth() - availableWidth > FIT_TOLERANCE_MM
                    || sheetLayout.occupiedHeight() - availableHeight > FIT_TOLERANCE_MM) {
                throw new IllegalArgumentException("sheet layout does not fit inside the page margins");
            }
        }
    }

    /**
     * Fixes the page at 210 by 297 mm in portrait; the constructor still checks that the layout
     * fits within the given margins.
     */
    public static PageDefinition a4Sheet(SheetLayout layout, InsetsMm margins) {
        return new PageDefinition(
                PageMode.SHEET,
                new DimensionsMm(210, 297),
                margins,
                PageOrientation.PORTRAIT,
                layout);
    }

    public DimensionsMm labelSize() {
        if (mode == PageMode.SHEET) {
            return sheetLayout.labelSize();
        }
        // The constructor already ensured both differences are positive; a 100 by 50 mm page with
        // 2 mm margins yields 96 by 46 mm.
        return new DimensionsMm(
                pageSize.width() - margins.left() - margins.right(),
                pageSize.height() - margins.top() - margins.bottom());
    }
}
