/*
 * Grid of equal labels on one sheet: column and row counts, label size and the gaps between
 * neighbours. It reports how many labels fit per page and the grid's total width and height, which
 * PageDefinition compares against the printable area.
 */
package com.caldarel.barcodelabel.model.page;

import com.caldarel.barcodelabel.model.geometry.DimensionsMm;
import com.caldarel.barcodelabel.model.internal.Checks;

import java.util.Objects;

public record SheetLayout(
        int columns,
        int rows,
        DimensionsMm labelSize,
        double horizontalGap,
        double verticalGap) {

    public SheetLayout {
        Checks.requirePositive(columns, "columns");
        Checks.requirePositive(rows, "rows");
        Objects.requireNonNull(labelSize, "labelSize");
        Checks.requireNonNegative(horizontalGap, "horizontalGap");
        Checks.requireNonNegative(verticalGap, "verticalGap");
    }

    public int labelsPerPage() {
        // multiplyExact throws ArithmeticException instead of wrapping if columns times rows
        // overflows an int.
        return Math.multiplyExact(columns, rows);
    }

    public double occupiedWidth() {
        // Gaps sit only between columns, so there is one fewer than columns: 3 columns of 63.5 mm
        // with 2.5 mm gaps give 190.5 + 5 = 195.5 mm.
        return columns * labelSize.width() + (columns - 1) * horizontalGap;
    }

    public double occupiedHeight() {
        return rows * labelSize.height() + (rows - 1) * verticalGap;
    }
}
