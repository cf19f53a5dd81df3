/*
 * Pairs each noun the interface counts with its Arabic Noun and its English singular and plural,
 * so one constant yields a counted phrase in either language.
 */
package com.caldarel.barcodelabel.fx.i18n;

/**
 * Every countable noun the interface talks about, with the grammar of both languages attached.
 */
public enum Counted {

    LABELS(ArabicCount.LABELS, "label", "labels"),
    ROWS(ArabicCount.ROWS, "row", "rows"),
    COLUMNS(ArabicCount.COLUMNS, "column", "columns"),
    FIELDS(ArabicCount.FIELDS, "field", "fields"),
    RECORDS(ArabicCount.RECORDS, "record", "records"),
    ELEMENTS(ArabicCount.ELEMENTS, "element", "elements"),
    PAGES(ArabicCount.PAGES, "page", "pages"),
    COPIES(ArabicCount.COPIES, "copy", "copies"),
    PRINTERS(ArabicCount.PRINTERS, "printer", "printers");

    private final ArabicCount.Noun arabic;
    private final String singular;
    private final String plural;

    Counted(ArabicCount.Noun arabic, String singular, String plural) {
        this.arabic = arabic;
        this.singular = singular;
        this.plural = plural;
    }

    /**
     * Arabic delegates to the Noun and takes the prepositional form on request. English ignores
     * afterPreposition and uses the singular only for exactly 1, so 0 gives "0 rows" and 1 gives
     * "1 row".
     */
    String count(UiLanguage language, long n, boolean afterPreposition) {
        return switch (language) {
            case ARABIC -> afterPreposition ? arabic.afterPreposition(n) : arabic.count(n);
            case ENGLISH -> n + " " + (n == 1 ? singular : plural);
        };
    }
}
