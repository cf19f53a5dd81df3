/*
 * Checks each input record so that every visible barcode element on a template resolves to
 * non-blank data and that this data can be rasterized, adding one issue per problem found. The
 * constructor selects the barcode elements once and works out, for each one, which template fields
 * its data uses and which CSV columns to name in reports. checkRow resolves those fields, then the
 * full data template, and asks the template-scoped cache for a diagnostic, encoding only on a
 * miss. checkRecords drives checkRow over a whole list and takes shortcuts for run-length
 * RepeatedList inputs.
 */
package com.caldarel.barcodelabel.batch;

import com.caldarel.barcodelabel.data.MissingFieldPolicy;
import com.caldarel.barcodelabel.data.TemplateFieldResolver;
import com.caldarel.barcodelabel.model.LabelTemplate;
import com.caldarel.barcodelabel.model.element.BarcodeElement;
import com.caldarel.barcodelabel.render.RenderException;
import com.caldarel.barcodelabel.render.java2d.CompositeBarcodeRasterizer;
import com.caldarel.barcodelabel.workflow.data.RepeatedList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Validates encodability of barcode schema fields without changing the immutable template. */
public final class BarcodePreflight {
    /** Resolution used when rasterizing a barcode to check that it encodes. */
    private static final int PRINT_DPI = 300;
    private final TemplateFieldResolver resolver = new TemplateFieldResolver();
    /**
     * One rasterizer is reused for every check; only whether it throws matters, because the
     * rendered result is discarded.
     */
    private final CompositeBarcodeRasterizer encoder = CompositeBarcodeRasterizer.standard();
    /**
     * One entry per visible barcode element, in template element order; it is empty for a template
     * without barcodes, which hasBarcodes reports.
     */
    private final List<Check> checks;
    /**
     * Memo for this template only, so a repeated barcode and data pair is encoded once, even
     * across preflights that share the same cache and an equal template.
     */
    private final BarcodeValidationCache.Scope cache;

    public BarcodePreflight(LabelTemplate template, Map<String, String> fieldColumns) {
        // A fresh cache means nothing is reused between separate preflight instances built this
        // way.
        this(template, fieldColumns, new BarcodeValidationCache());
    }

    public BarcodePreflight(
            LabelTemplate template,
            Map<String, String> fieldColumns,
            BarcodeValidationCache cache) {
        // Scoping a template that differs from the cache's last one replaces the whole memo, so
        // diagnostics from another template are never returned.
        this.cache = cache.scope(template);
        // Hidden barcode elements are filtered out here and are never validated.
        checks = template.elements().stream()
                .filter(BarcodeElement.class::isInstance)
                .map(BarcodeElement.class::cast)
                .filter(barcode -> barcode.frame().visible())
                .map(barcode -> new Check(barcode, fieldColumns))
                .toList();
    }

    /**
     * Checks every record, stopping early when cancelled.
     * @param <T> record map type
     */
    public <T extends Map<String, ?>> List<BatchValidationIssue> checkRecords(
            List<T> records,
            List<Integer> sourceRows,
            BooleanSupplier cancelled) {
        List<BatchValidationIssue> issues = new ArrayList<>();
        // Source rows are used only when there is exactly one per record; otherwise the reported
        // row is the index + 2, so record 0 is reported as row 2.
        boolean hasRows = sourceRows.size() == records.size();
        if (records instanceof RepeatedList<T> repeatedRecords) {
            // As the loop below uses them, values() holds one record per run and runEnd(run) is
            // the exclusive end of that run; when the rows have identical runs, each run has one
            // row, so the two values lists are checked pairwise instead.
            if (hasRows && sourceRows instanceof RepeatedList<Integer> repeatedRows
                    && repeatedRecords.hasSameRuns(repeatedRows)) {
                return checkRecords(repeatedRecords.values(), repeatedRows.values(), cancelled);
            }
            int recordStart = 0;
            for (int run = 0;
                    run < repeatedRecords.values().size() && !cancelled.getAsBoolean();
                    run++) {
                int recordEnd = repeatedRecords.runEnd(run);
                T record = repeatedRecords.values().get(run);
                // Without per-record rows, each run is checked once and reported as its first
                // record's index + 2.
                if (!hasRows) {
                    checkRow(record, recordStart + 2, issues);
                } else {
                    // Every record in a run is the same, so checkRow runs once per distinct
                    // consecutive source row; e.g. rows 5, 5, 6 in one run give checks for 5 and 6
                    // only.
                    int row = recordStart;
                    while (row < recordEnd && !cancelled.getAsBoolean()) {
                        int sourceRow = sourceRows.get(row++);
                        checkRow(record, sourceRow, issues);
                        while (row < recordEnd
                                && sourceRows.get(row) == sourceRow
                                && !cancelled.getAsBoolean()) {
                            row++;
                        }
                    }
                }
                recordStart = recordEnd;
            }
            return issues;
        }
        // Plain lists get one check per element, reported by its source row or by index + 2.
        for (int row = 0; row < records.size() && !cancelled.getAsBoolean(); row++) {
            T record = records.get(row);
            checkRow(record, hasRows ? sourceRows.get(row) : row + 2, issues);
        }
        return issues;
    }

    /**
     * Resolves barcode field and checks if there is error.
     * @param record template record object with field mapping {@link TemplateFieldResolver#resolveText}
     */
    public void checkRow(
            Map<String, ?> record,
            int sourceRow,
            List<BatchValidationIssue> issues) {
        // Issues are appended to the caller's list and nothing is returned, so several rows can
        // collect into one list.
        for (Check check : checks) {
            BarcodeElement barcode = check.barcode();
            // Each blank field is reported under its own column (a missing field resolves as empty
            // here), and the element is then skipped, so the FAIL resolution below runs only once
            // every field is non-blank.
            boolean hasEmptyField = false;
            for (Field field : check.fields()) {
                if (resolver.resolveText(
                        field.expression(), record, MissingFieldPolicy.EMPTY_STRING)
                        .isBlank()) {
                    issues.add(empty(sourceRow, field.column(), barcode));
                    hasEmptyField = true;
                }
            }
            if (hasEmptyField) {
                continue;
            }
            // A data template with no fields and only blank text still ends up blank; it is
            // reported under source, which is empty in that case.
            String data = resolver.resolveText(
                    barcode.dataTemplate(), record, MissingFieldPolicy.FAIL);
            if (data.isBlank()) {
                issues.add(empty(sourceRow, check.source(), barcode));
                continue;
            }
            // The key is the element plus the resolved data; encode runs only on a miss, and an
            // empty diagnostic means the data encoded.
            String validationError = cache.diagnostic(
                    barcode, data, () -> encode(barcode, data));
            if (!validationError.isEmpty()) {
                issues.add(new BatchValidationIssue(
                        ValidationSeverity.ERROR,
                        BatchIssueKind.INVALID_BARCODE,
                        sourceRow,
                        check.source(),
                        barcode.symbology().name(),
                        validationError));
            }
        }
    }

    public boolean hasBarcodes() {
        return !checks.isEmpty();
    }

    private static BatchValidationIssue empty(
            int sourceRow, String column, BarcodeElement barcode) {
        return new BatchValidationIssue(
                ValidationSeverity.ERROR,
                BatchIssueKind.EMPTY_BARCODE,
                sourceRow,
                column,
                barcode.symbology().name(),
                "Barcode value is blank");
    }

    private String encode(BarcodeElement source, String data) {
        // A copy carrying the resolved data but the same frame, symbology, module width, quiet
        // zone and text flag, so the template element is never changed.
        BarcodeElement barcode = new BarcodeElement(
                source.frame(), data, source.symbology(), source.moduleWidthMm(),
                source.quietZoneMm(), source.showHumanReadableText());
        try {
            encoder.rasterize(barcode, PRINT_DPI);
            return "";
        } catch (RenderException | RuntimeException exception) {
            // A failure without a message falls back to the exception's simple class name, because
            // an empty string would read as success.
            return exception.getMessage() == null || exception.getMessage().isBlank()
                    ? exception.getClass().getSimpleName()
                    : exception.getMessage();
        }
    }

    /**
     * expression is the field name wrapped in double braces for the resolver; column is the CSV
     * column named in issues.
     */
    private record Field(String expression, String column) {}

    /**
     * source joins the distinct columns with ", "; e.g. fields price and sku mapped to "Base
     * Price" and "SKU" give "Base Price, SKU".
     */
    private record Check(BarcodeElement barcode, List<Field> fields, String source) {
        /**
         * @param barcode barcode element for scanning template fields
         * @param columns map of field name to CSV column name, e.g. "price" -> "Base Price"
         */
        Check(BarcodeElement barcode, Map<String, String> columns) {
            // A field with no mapping falls back to its own name as the reported column.
            this(barcode, TemplateFields.fieldsIn(barcode.dataTemplate()).stream()
                    .map(field -> new Field("{{" + field + "}}",
                            columns.getOrDefault(field, field))).toList());
        }

        Check(BarcodeElement barcode, List<Field> fields) {
            this(barcode, fields,
                    String.join(", ", fields.stream().map(Field::column).distinct().toList()));
        }
    }
}
