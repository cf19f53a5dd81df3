/*
 * Builds Arabic counted phrases: each Noun keeps four written forms and a gender flag, and its
 * count methods choose a form from the number and its last two digits. The constants are the nouns
 * the interface counts, and the two factories differ only in that flag.
 */
package com.caldarel.barcodelabel.fx.i18n;

/** Arabic nouns with all the inflections a counted phrase needs. */
public final class ArabicCount {

    public static final Noun LABELS = masculine("ملصق", "ملصقان", "ملصقات", "ملصقاً");
    public static final Noun ROWS = masculine("صف", "صفان", "صفوف", "صفاً");
    public static final Noun COLUMNS = masculine("عمود", "عمودان", "أعمدة", "عموداً");
    public static final Noun FIELDS = masculine("حقل", "حقلان", "حقول", "حقلاً");
    public static final Noun RECORDS = masculine("سجل", "سجلان", "سجلات", "سجلاً");
    public static final Noun ELEMENTS = masculine("عنصر", "عنصران", "عناصر", "عنصراً");
    public static final Noun PAGES = feminine("صفحة", "صفحتان", "صفحات", "صفحةً");
    public static final Noun COPIES = feminine("نسخة", "نسختان", "نسخ", "نسخةً");
    public static final Noun PRINTERS = feminine("طابعة", "طابعتان", "طابعات", "طابعةً");

    private ArabicCount() {
    }

    public static Noun masculine(String singular, String dual, String plural, String accusative) {
        return new Noun(singular, dual, plural, accusative, false);
    }

    public static Noun feminine(String singular, String dual, String plural, String accusative) {
        return new Noun(singular, dual, plural, accusative, true);
    }

    /** The four spoken forms of a count: {@code 1}, {@code 2}, {@code 3-10} and {@code 11+}. */
    public record Noun(String singular, String dual, String plural, String accusative,
                       boolean feminine) {

        /** A bare count in nominative: "طابعتان", "3 طابعات". */
        public String count(long n) {
            return count(n, dual);
        }

        /** A count standing after a preposition: "طابعتين", "3 طابعات". */
        public String afterPreposition(long n) {
            // Swaps a final "ان" of the dual for "ين", so "صفحتان" becomes "صفحتين"; a dual
            // without that ending is kept as it is, and counts other than 2 match count.
            return count(n, dual.endsWith("ان")
                    ? dual.substring(0, dual.length() - 2) + "ين" : dual);
        }

        private String count(long n, String dualForm) {
            if (n == 1) {
                return singular + (feminine ? " واحدة" : " واحد");
            }
            if (n == 2) {
                return dualForm;
            }
            // Only the last two digits decide from here: 5 and 105 take the plural, while 13 and
            // 250 take the accusative.
            long lastTwoDigits = n % 100;
            if (lastTwoDigits >= 3 && lastTwoDigits <= 10) {
                return n + " " + plural;
            }
            if (lastTwoDigits >= 11) {
                return n + " " + accusative;
            }
            // Last two digits of 0 to 2, as in 100 or 102, take the singular; zero alone takes the
            // plural.
            return n + " " + (n == 0 ? plural : singular);
        }
    }
}
