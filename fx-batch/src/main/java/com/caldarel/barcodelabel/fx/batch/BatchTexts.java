/*
 * Formats batch-production messages in one language, using a UiTexts bundle for text and
 * counted-noun phrases. Barcode problems are delegated to BarcodeIssueTexts. describe first picks
 * a severity word, then builds a kind-specific phrase. It wraps the result either as a
 * configuration message or as a message tied to the issue's source row.
 */
package com.caldarel.barcodelabel.fx.batch;

import com.caldarel.barcodelabel.batch.BatchValidationIssue;
import com.caldarel.barcodelabel.batch.ColumnMapping;
import com.caldarel.barcodelabel.batch.ValidationSeverity;
import com.caldarel.barcodelabel.fx.i18n.Counted;
import com.caldarel.barcodelabel.fx.i18n.UiLanguage;
import com.caldarel.barcodelabel.fx.i18n.UiTexts;
import com.caldarel.barcodelabel.fx.workbench.BarcodeIssueTexts;

/**
 * Batch-production and validation-issue presentation in the active language.
 * Validation issues are rendered with row context at display time.
 */
final class BatchTexts {

    private final UiTexts texts;
    private final BarcodeIssueTexts barcodeTexts;

    BatchTexts(UiLanguage language) {
        this.texts = UiTexts.load(BatchTexts.class, "messages", language);
        this.barcodeTexts = new BarcodeIssueTexts(language);
    }

    UiLanguage language() {
        return texts.language();
    }

    String get(String key, Object... arguments) {
        return texts.get(key, arguments);
    }

    /** Summary naming the loaded file and its dimensions. */
    String fileSummary(String fileName, int rows, int columns, int fields) {
        // The bundle key receives the row count, column count, field count and file name in that
        // order, which differs from the parameter order.
        return get("batch.fileSummary",
                texts.count(Counted.ROWS, rows),
                texts.count(Counted.COLUMNS, columns),
                fields, fileName);
    }

    String suggested(int matched, int fields) {
        // The field count uses the form that follows a preposition, while the matched count is
        // passed as a bare number.
        return get("batch.suggested", matched,
                texts.countAfterPreposition(Counted.FIELDS, fields));
    }

    String ready(int sourceRows, int labels) {
        // Labels come before source rows in the message, the reverse of the parameter order.
        return get("batch.ready",
                texts.count(Counted.LABELS, labels),
                texts.countAfterPreposition(Counted.ROWS, sourceRows));
    }

    /** Localized, context-rich sentence for one validation issue. */
    String describe(BatchValidationIssue issue, ColumnMapping mapping) {
        // Any severity other than ERROR is shown with the warning wording.
        String severity = get(issue.severity() == ValidationSeverity.ERROR
                ? "issue.error" : "issue.warning");
        String what = switch (issue.kind()) {
            case UNMAPPED_FIELD -> get("issue.UNMAPPED_FIELD", issue.field());
            case MISSING_COLUMN -> get("issue.MISSING_COLUMN",
                    issue.field(), issue.value());
            case MISSING_QUANTITY_COLUMN ->
                    get("issue.MISSING_QUANTITY_COLUMN", issue.value());
            case QUANTITY_OUT_OF_RANGE -> get("issue.QUANTITY_OUT_OF_RANGE",
                    issue.value(), mapping.maxCopiesPerRow());
            case INVALID_QUANTITY -> get("issue.INVALID_QUANTITY", issue.value());
            case EMPTY_BARCODE, INVALID_BARCODE ->
                    barcodeTexts.describe(issue);
            case TOTAL_LIMIT_EXCEEDED ->
                    get("issue.TOTAL_LIMIT_EXCEEDED", issue.value());
            // Shown with the issue's own message, not a localized key.
            case OTHER -> issue.message();
        };
        // Configuration kinds are not tied to a row and carry no row number. All other kinds cite
        // issue.sourceRow().
        return issue.kind().configuration()
                ? get("issue.configuration", severity, what)
                : get("issue.inRow", severity, issue.sourceRow(), what);
    }
}
