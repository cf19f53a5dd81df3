/*
 * Suggests which CSV header each template field should map to, and which header holds quantities.
 * words() normalizes names into lowercase word lists, score() rates a field against a header, and
 * fields() greedily assigns the best pairs so that each field and each header is used at most
 * once. Synonym groups and quantity names are stored as normalized keys, so lookups compare like
 * with like.
 */
package com.caldarel.barcodelabel.batch;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Conservatively suggests CSV columns from local synonyms and token overlap. */
final class ColumnMatcher {
    /**
     * Higher scores win in fields(); a score of zero means the pair is not a candidate.
     */
    private static final int SAME_NAME = 3;
    private static final int SAME_MEANING = 2;
    private static final int SHARED_WORDS = 1;
    /**
     * A field and a header whose keys both fall in one group score SAME_MEANING.
     */
    private static final List<Set<String>> SYNONYMS = List.of(
            keys("name", "product name", "product", "item", "item name",
                    "title", "description", "\u0627\u0633\u0645", "\u0627\u0644\u0627\u0633\u0645",
                    "\u0627\u0633\u0645 \u0627\u0644\u0645\u0646\u062a\u062c",
                    "\u0627\u0644\u0645\u0646\u062a\u062c", "\u0645\u0646\u062a\u062c",
                    "\u0627\u0644\u0635\u0646\u0641", "\u0635\u0646\u0641",
                    "\u0627\u0633\u0645 \u0627\u0644\u0635\u0646\u0641"),
            keys("sku", "code", "barcode", "bar code", "item code",
                    "product code", "ean", "upc", "gtin", "\u0643\u0648\u062f", "\u0627\u0644\u0643\u0648\u062f",
                    "\u0628\u0627\u0631\u0643\u0648\u062f", "\u0627\u0644\u0628\u0627\u0631\u0643\u0648\u062f",
                    "\u0631\u0645\u0632", "\u0627\u0644\u0631\u0645\u0632",
                    "\u0643\u0648\u062f \u0627\u0644\u0635\u0646\u0641",
                    "\u0631\u0642\u0645 \u0627\u0644\u0635\u0646\u0641"),
            keys("price", "retail price", "unit price", "sale price",
                    "selling price", "cost", "amount", "\u0633\u0639\u0631", "\u0627\u0644\u0633\u0639\u0631",
                    "\u0633\u0639\u0631 \u0627\u0644\u0628\u064a\u0639",
                    "\u0633\u0639\u0631 \u0627\u0644\u0648\u062d\u062f\u0629", "\u0627\u0644\u062b\u0645\u0646")
    );
    private static final Set<String> QUANTITY = keys("qty", "quantity", "count",
            "copies", "labels", "number of labels", "\u0643\u0645\u064a\u0629",
            "\u0627\u0644\u0643\u0645\u064a\u0629", "\u0639\u062f\u062f", "\u0627\u0644\u0639\u062f\u062f",
            "\u0639\u062f\u062f \u0627\u0644\u0646\u0633\u062e", "\u0627\u0644\u0646\u0633\u062e",
            "\u0639\u062f\u062f \u0627\u0644\u0645\u0644\u0635\u0642\u0627\u062a");

    private ColumnMatcher() {
    }

    static Map<String, String> fields(List<String> fields, List<String> headers) {
        record Candidate(int field, int header, int score) {
        }
        List<Candidate> candidates = new ArrayList<>();
        for (int fieldIndex = 0; fieldIndex < fields.size(); fieldIndex++) {
            for (int headerIndex = 0; headerIndex < headers.size(); headerIndex++) {
                int score = score(fields.get(fieldIndex), headers.get(headerIndex));
                if (score > 0) {
                    candidates.add(new Candidate(fieldIndex, headerIndex, score));
                }
            }
        }
        // Highest score first, then the lower field index, then the lower header index; e.g. field
        // price against headers "Price" (3) and "Unit Price" (2, same synonym group) takes
        // "Price".
        candidates.sort(Comparator.comparingInt(Candidate::score).reversed()
                .thenComparingInt(Candidate::field).thenComparingInt(Candidate::header));
        Map<Integer, Integer> chosen = new HashMap<>();
        Set<Integer> usedHeaders = new HashSet<>();
        for (Candidate candidate : candidates) {
            // A field already given a header, or a header already taken, is skipped, so a
            // lower-scoring pair is used only when nothing better claimed either side.
            if (!chosen.containsKey(candidate.field()) && !usedHeaders.contains(candidate.header())) {
                chosen.put(candidate.field(), candidate.header());
                usedHeaders.add(candidate.header());
            }
        }
        LinkedHashMap<String, String> mapping = new LinkedHashMap<>();
        // Output follows the original field order, and fields without a match are left out.
        for (int field = 0; field < fields.size(); field++) {
            Integer header = chosen.get(field);
            if (header != null) {
                mapping.put(fields.get(field), headers.get(header));
            }
        }
        return mapping;
    }

    static String quantityColumn(List<String> headers) {
        // The first header, in order, whose key is a quantity name is chosen; null when none
        // match.
        return headers.stream().filter(header -> QUANTITY.contains(key(header))).findFirst().orElse(null);
    }

    static int score(String field, String header) {
        List<String> fieldWords = words(field);
        List<String> headerWords = words(header);
        // Names with no letters or digits, such as "__", never match anything.
        if (fieldWords.isEmpty() || headerWords.isEmpty()) {
            return 0;
        }
        String fieldKey = String.join("", fieldWords);
        String headerKey = String.join("", headerWords);
        // Keys join words without spaces, so "productName", "product_name" and "Product Name" all
        // become "productname" and score SAME_NAME.
        if (fieldKey.equals(headerKey)) {
            return SAME_NAME;
        }
        for (Set<String> meaning : SYNONYMS) {
            if (meaning.contains(fieldKey) && meaning.contains(headerKey)) {
                return SAME_MEANING;
            }
        }
        // Otherwise, one word list containing all of the other scores 1; e.g. price against "Base
        // Price" ([base, price]).
        return headerWords.containsAll(fieldWords) || fieldWords.containsAll(headerWords)
                ? SHARED_WORDS : 0;
    }

    private static Set<String> keys(String... names) {
        Set<String> keys = new HashSet<>();
        // Names pass through the same normalization as headers, so set lookups match what words()
        // produces.
        Arrays.stream(names).map(ColumnMatcher::key).forEach(keys::add);
        return Set.copyOf(keys);
    }

    private static String key(String name) {
        return String.join("", words(name));
    }

    static List<String> words(String name) {
        // Separate common camel/snake/kebab names without changing user data.
        String spaced = name.replaceAll("(\\p{Ll})(\\p{Lu})", "$1 $2");
        // NFKC folds compatibility forms before lowercasing in the root locale, so results do not
        // depend on the default locale; the following replacements delete one set of code points
        // and map several others onto single characters, so variant spellings give the same key.
        String plain = Normalizer.normalize(spaced, Normalizer.Form.NFKC)
                .toLowerCase(Locale.ROOT)
                .replaceAll("[\\u064B-\\u065F\\u0670\\u0640]", "")
                .replaceAll("[\\u0622\\u0623\\u0625\\u0671]", "\u0627")
                .replace('\u0629', '\u0647').replace('\u0649', '\u064a');
        List<String> words = new ArrayList<>();
        // Splits on runs of anything other than a letter or digit; a leading separator yields an
        // empty first piece, which is dropped.
        for (String word : plain.split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty()) {
                // The two-character prefix is removed only when at least two characters remain, so
                // a three-character word is kept whole.
                words.add(word.startsWith("\u0627\u0644") && word.length() > 3
                        ? word.substring(2) : word);
            }
        }
        return words;
    }
}
