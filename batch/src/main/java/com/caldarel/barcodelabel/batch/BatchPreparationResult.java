package com.caldarel.barcodelabel.batch;

import com.caldarel.barcodelabel.workflow.data.RepeatedList;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Result of preparing CSV before rendering.
 *
 * @param sourceRows number of data rows in the dataset
 * @param printRecords final records with their bound row data
 * @param issues validation warnings and errors
 * @param printSourceRows CSV source row of each print record
 */
public record BatchPreparationResult(
        int sourceRows,
        List<Map<String, ?>> printRecords,
        List<BatchValidationIssue> issues,
        List<Integer> printSourceRows) {

    public BatchPreparationResult(
            int sourceRows,
            List<Map<String, ?>> printRecords,
            List<BatchValidationIssue> issues) {
        // No per-record source rows; an empty list skips the size check below.
        this(sourceRows, printRecords, issues, List.of());
    }

    public BatchPreparationResult {
        // Each record is copied into an unmodifiable map that keeps its column order.
        printRecords = RepeatedList.mapCopy(printRecords,
                record -> Collections.unmodifiableMap(new LinkedHashMap<>(record)));
        issues = List.copyOf(issues);
        printSourceRows = RepeatedList.copyOf(printSourceRows);
        // Source rows are optional, but when present there must be exactly one per print record.
        if (!printSourceRows.isEmpty()
                && printSourceRows.size() != printRecords.size()) {
            throw new IllegalArgumentException(
                    "Each print record must have a source row");
        }
    }

    public int labelCount() {
        return printRecords.size();
    }

    /** True only when there are no blocking errors. Warnings do not stop printing. */
    public boolean ready() {
        return issues.stream().noneMatch(
                issue -> issue.severity() == ValidationSeverity.ERROR);
    }
}
