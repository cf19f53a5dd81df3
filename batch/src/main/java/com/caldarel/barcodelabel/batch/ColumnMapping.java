/*
 * Holds a checked mapping from template field names to CSV column names together with the quantity
 * rules, and turns a CSV row into a record that carries both column and field names.
 */
package com.caldarel.barcodelabel.batch;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Explicit mapping from template fields to CSV columns. */
public record ColumnMapping(
        Map<String, String> fields,
        String quantityColumn,
        int defaultCopies,
        int maxCopiesPerRow,
        int maxTotalLabels) {
    public ColumnMapping {
        // Map.copyOf gives an immutable copy and rejects null keys or values before the blank
        // check runs.
        fields = Map.copyOf(fields);
        if (fields.entrySet().stream().anyMatch(
                entry -> entry.getKey().isBlank() || entry.getValue().isBlank())) {
            throw new IllegalArgumentException("Field mappings must not be blank");
        }
        // A blank quantity column becomes null, the only value that means there is no quantity
        // column.
        if (quantityColumn != null && quantityColumn.isBlank()) {
            quantityColumn = null;
        }
        if (defaultCopies <= 0) {
            throw new IllegalArgumentException("defaultCopies must be positive");
        }
        if (maxCopiesPerRow <= 0) {
            throw new IllegalArgumentException("maxCopiesPerRow must be positive");
        }
        if (maxTotalLabels <= 0) {
            throw new IllegalArgumentException("maxTotalLabels must be positive");
        }
    }

    /** Returns source values plus mapped field names such as {@code price}. */
    public Map<String, String> resolveRow(Map<String, String> source) {
        LinkedHashMap<String, String> resolved = new LinkedHashMap<>(source);
        // Mapped fields overwrite any column with the same name; a field whose column is absent
        // from the row gets an empty string.
        fields.forEach((field, column) -> resolved.put(field, source.getOrDefault(column, "")));
        return resolved;
    }

    public static ColumnMapping automatic(
            List<String> templateFields, List<String> headers) {
        // Automatic mappings print one copy by default, with at most 999 copies per row and
        // 100,000 labels in total.
        return new ColumnMapping(
                ColumnMatcher.fields(templateFields, headers),
                ColumnMatcher.quantityColumn(headers), 1, 999, 100_000);
    }
}
