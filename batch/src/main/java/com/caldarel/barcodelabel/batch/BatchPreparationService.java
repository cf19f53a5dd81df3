/*
 * Turns a CSV dataset and a column mapping either into the list of labels to print or into a list
 * of errors. It first checks that every template field maps to an existing column and that any
 * quantity column exists, and on any such error it returns at once with no records. Otherwise it
 * walks the rows, resolving each into a record, running the barcode preflight on it and parsing
 * its quantity. Records are kept only while no issue has been raised, and they are returned with
 * their source rows as RepeatedList values paired with each row's quantity.
 */
package com.caldarel.barcodelabel.batch;

import com.caldarel.barcodelabel.model.LabelTemplate;
import com.caldarel.barcodelabel.workflow.csv.CsvDataset;
import com.caldarel.barcodelabel.workflow.data.RepeatedList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Converts validated CSV rows into print records.
 *
 * <p>Template field values are copied from mapped columns.</p>
 */
public final class BatchPreparationService {
    /**
     * Passed to every preflight this service creates, so repeated prepares of an equal template
     * reuse earlier barcode diagnostics.
     */
    private final BarcodeValidationCache barcodeCache;

    public BatchPreparationService() {
        this(new BarcodeValidationCache());
    }

    /**
     * Use a stable cache for repeated prepares of the same template.
     *
     * @param barcodeCache cache of validated barcodes
     */
    public BatchPreparationService(BarcodeValidationCache barcodeCache) {
        this.barcodeCache = Objects.requireNonNull(barcodeCache);
    }

    private final TemplateFields templateFields = new TemplateFields();

    public BatchPreparationResult prepare(
            LabelTemplate template,
            CsvDataset dataset,
            ColumnMapping mapping) {
        Objects.requireNonNull(template, "template");
        Objects.requireNonNull(dataset, "dataset");
        Objects.requireNonNull(mapping, "mapping");

        List<BatchValidationIssue> issues =
                validateConfiguration(template, dataset, mapping);
        // The dataset's row count is still reported, although no records are built.
        if (hasErrors(issues)) {
            // no barcode validation if template fields are not mapped correctly
            return new BatchPreparationResult(dataset.rows()
                    .size(), List.of(), issues);
        }

        List<Map<String, ?>> records = new ArrayList<>();
        List<Integer> multiplicities = new ArrayList<>();
        List<Integer> printSourceRows = new ArrayList<>();
        BarcodePreflight barcodePreflight = new BarcodePreflight(
                template, mapping.fields(), barcodeCache);
        // A long running total cannot overflow however many rows add their quantities.
        long labels = 0;
        for (int row = 0; row < dataset.rows().size(); row++) {
            Map<String, String> source = dataset.rows().get(row);
            int sourceRow = dataset.sourceRow(row);
            Map<String, String> record = mapping.resolveRow(source);
            // The barcode check runs before the quantity check, so rows with an invalid quantity
            // are still checked for barcode problems.
            barcodePreflight.checkRow(record, sourceRow, issues);
            int quantity = quantity(source, mapping, sourceRow, issues);
            // An invalid quantity has already been reported and comes back as -1, so the row adds
            // nothing to the total.
            if (quantity <= 0) {
                continue;
            }
            // Once the total passes the limit it stays past it, so the issue fires only once; e.g.
            // limit 100, total 90, quantity 20 reports here, and the next row starts from 110 and
            // does not.
            if (labels <= mapping.maxTotalLabels()
                    && labels + quantity > mapping.maxTotalLabels()) {
                // reported once, on the row whose quantity crosses the total limit
                issues.add(new BatchValidationIssue(ValidationSeverity.ERROR,
                        BatchIssueKind.TOTAL_LIMIT_EXCEEDED, sourceRow, "quantity",
                        String.valueOf(mapping.maxTotalLabels()),
                        "Total labels exceed the safety limit of "
                                + mapping.maxTotalLabels()));
            }
            labels += quantity;
            // Scanning continues after the first issue so that every problem is reported, but no
            // further records are collected.
            if (issues.isEmpty()) {
                // records are only collected while no issue has been reported
                records.add(record);
                multiplicities.add(quantity);
                printSourceRows.add(sourceRow);
            }
        }
        // Any error discards all collected records; warnings alone would still leave printing
        // possible.
        if (hasErrors(issues)) {
            return new BatchPreparationResult(dataset.rows().size(), List.of(), issues);
        }
        return new BatchPreparationResult(dataset.rows().size(),
                RepeatedList.of(records, multiplicities), issues,
                RepeatedList.of(printSourceRows, multiplicities));
    }

    /**
     * Configuration issues are all reported on row 1: one per unmapped field or missing column,
     * and one for a missing quantity column. A null quantity column means none was chosen and is
     * not an error.
     */
    private List<BatchValidationIssue> validateConfiguration(
            LabelTemplate template, CsvDataset dataset, ColumnMapping mapping) {
        List<BatchValidationIssue> issues = new ArrayList<>();
        for (String field : templateFields.scan(template)) {
            String column = mapping.fields().get(field);
            if (column == null) {
                issues.add(new BatchValidationIssue(ValidationSeverity.ERROR,
                        BatchIssueKind.UNMAPPED_FIELD, 1, field, "",
                        "No CSV column is mapped to template field {{"
                                + field + "}}"));
            } else if (!dataset.headers().contains(column)) {
                issues.add(new BatchValidationIssue(ValidationSeverity.ERROR,
                        BatchIssueKind.MISSING_COLUMN, 1, field, column,
                        "CSV column does not exist: " + column));
            }
        }
        if (mapping.quantityColumn() != null
                && !dataset.headers().contains(mapping.quantityColumn())) {
            issues.add(new BatchValidationIssue(ValidationSeverity.ERROR,
                    BatchIssueKind.MISSING_QUANTITY_COLUMN, 1, "quantity",
                    mapping.quantityColumn(),
                    "Quantity column does not exist: "
                            + mapping.quantityColumn()));
        }
        return issues;
    }

    private static int quantity(Map<String, String> row, ColumnMapping mapping,
                                int sourceRow, List<BatchValidationIssue> issues) {
        // With no quantity column, or a blank cell, the mapping's default copies is parsed
        // instead; e.g. " 3 " trims to 3, "0" is out of range, and "3.5" is an invalid integer.
        String raw = mapping.quantityColumn() == null ? "" :
                row.getOrDefault(mapping.quantityColumn(), "").trim();
        if (raw.isEmpty()) {
            raw = Integer.toString(mapping.defaultCopies());
        }
        try {
            int quantity = Integer.parseInt(raw);
            if (quantity > 0 && quantity <= mapping.maxCopiesPerRow()) {
                return quantity;
            } else {
                issues.add(new BatchValidationIssue(ValidationSeverity.ERROR,
                        BatchIssueKind.QUANTITY_OUT_OF_RANGE, sourceRow, "quantity",
                        raw, "Quantity must be between 1 and "
                                + mapping.maxCopiesPerRow() + ": " + raw));
            }
        } catch (NumberFormatException exception) {
            issues.add(new BatchValidationIssue(ValidationSeverity.ERROR,
                    BatchIssueKind.INVALID_QUANTITY, sourceRow, "quantity",
                    raw, "Invalid integer quantity: " + raw));
        }
        return -1;
    }

    /**
     * Only ERROR severity counts; any other severity leaves the result printable.
     */
    private static boolean hasErrors(List<BatchValidationIssue> issues) {
        return issues.stream().anyMatch(issue -> issue.severity() == ValidationSeverity.ERROR);
    }
}
