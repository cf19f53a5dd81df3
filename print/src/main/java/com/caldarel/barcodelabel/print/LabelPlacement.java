/*
 * Ties one record index to the sheet slot and millimetre rectangle it occupies.
 */
package com.caldarel.barcodelabel.print;

import com.caldarel.barcodelabel.model.geometry.RectMm;

public record LabelPlacement(int recordIndex, int slotIndex, RectMm bounds) {
}
