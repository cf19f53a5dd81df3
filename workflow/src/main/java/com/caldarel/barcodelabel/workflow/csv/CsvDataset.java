package com.caldarel.barcodelabel.workflow.csv;

import com.caldarel.barcodelabel.workflow.data.RepeatedList;

import java.util.List;
import java.util.Map;

/**
 * Rows of a CSV file keyed by header. sourceRows holds the file row of each data row, or is empty
 * when the rows follow the header without gaps.
 */
public record CsvDataset(
        List<String> headers,
        List<Map<String, String>> rows,
        char delimiter,
        List<Integer> sourceRows) {

    public CsvDataset {
        headers = List.copyOf(headers);
        rows = RepeatedList.copyOf(rows);
        sourceRows = RepeatedList.copyOf(sourceRows);
        if (!sourceRows.isEmpty() && sourceRows.size() != rows.size()) {
            throw new IllegalArgumentException("Each row must have a source row");
        }
    }

    /** The header is row 1, so without recorded source rows the first data row is row 2. */
    public int sourceRow(int index) {
        return sourceRows.isEmpty() ? index + 2 : sourceRows.get(index);
    }

    /** The rows as print records; the runs of repeated rows are kept. */
    public List<Map<String, ?>> printRecords() {
        return RepeatedList.mapCopy(rows, row -> row);
    }
}
