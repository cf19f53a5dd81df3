/*
 * Turns a barcode validation issue into a localised sentence, naming either a constant value or a
 * column as the source.
 */
package com.caldarel.barcodelabel.fx.workbench;

import com.caldarel.barcodelabel.batch.BatchValidationIssue;
import com.caldarel.barcodelabel.fx.i18n.UiLanguage;
import com.caldarel.barcodelabel.fx.i18n.UiTexts;

/** Localised, parameterised descriptions of barcode validation problems. */
public final class BarcodeIssueTexts {
    private final UiTexts texts;

    public BarcodeIssueTexts(UiLanguage language) {
        // Messages are resolved against UniversalPrintPane rather than this class, so its message
        // bundle supplies these keys.
        texts = UiTexts.load(UniversalPrintPane.class, "messages", language);
    }

    public String describe(BatchValidationIssue issue) {
        // An empty field means the value was a constant rather than read from a column.
        String source = issue.field().isEmpty()
                ? texts.get("barcode.constant")
                : texts.get("barcode.column", issue.field());
        // The message key is picked by issue kind.
        return texts.get("barcode." + issue.kind(), source, issue.value(), issue.message());
    }
}
