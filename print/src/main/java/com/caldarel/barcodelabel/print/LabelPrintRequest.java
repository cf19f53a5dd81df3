/*
 * Bundles what one print job needs: the template, the data records, the target printer name, a
 * copy count, the slot where printing starts on the first sheet, an optional page range and a
 * position offset. The compact constructor checks every argument. The shorter constructors fill in
 * defaults, and withOffset builds a changed copy.
 */
package com.caldarel.barcodelabel.print;

import com.caldarel.barcodelabel.model.LabelTemplate;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public record LabelPrintRequest(
        LabelTemplate template,
        List<Map<String, ?>> records,
        String printerName,
        int copies,
        int startSlotIndex,
        int firstPage,
        int lastPage,
        PrintOffset offset
) {

    public LabelPrintRequest {
        Objects.requireNonNull(template, "template");
        Objects.requireNonNull(records, "records");
        Objects.requireNonNull(printerName, "printerName");
        Objects.requireNonNull(offset, "offset");
        // List.copyOf makes the list unmodifiable and rejects null entries, so later changes to
        // the caller's list never reach the request.
        records = List.copyOf(records);
        if (copies <= 0) {
            throw new IllegalArgumentException("copies must be positive");
        }
        if (startSlotIndex < 0) {
            throw new IllegalArgumentException("startSlotIndex must be non-negative");
        }
        if (firstPage < 0) {
            throw new IllegalArgumentException("firstPage must be non-negative (0 means \"from the first page\")");
        }
        if (lastPage < 0) {
            throw new IllegalArgumentException("lastPage must be non-negative (0 means \"through the last page\")");
        }
        // A zero bound is open-ended, so the order check runs only when both bounds are set:
        // firstPage 5 with lastPage 0 passes and means page 5 onward.
        if (firstPage > 0 && lastPage > 0 && firstPage > lastPage) {
            throw new IllegalArgumentException("firstPage must not exceed lastPage");
        }
    }

    public LabelPrintRequest(LabelTemplate template, List<Map<String, ?>> records, String printerName,
                             int copies, int startSlotIndex, int firstPage, int lastPage) {
        // No shift unless one is given.
        this(template, records, printerName, copies, startSlotIndex, firstPage, lastPage, PrintOffset.ZERO);
    }

    public LabelPrintRequest(LabelTemplate template, List<Map<String, ?>> records, String printerName,
                             int copies, int startSlotIndex) {
        // Page range 0, 0 selects every page.
        this(template, records, printerName, copies, startSlotIndex, 0, 0);
    }

    /**
     * Goes through the compact constructor again, so all checks rerun; only the offset differs.
     */
    public LabelPrintRequest withOffset(PrintOffset offset) {
        return new LabelPrintRequest(template, records, printerName, copies, startSlotIndex,
                firstPage, lastPage, offset);
    }
}
