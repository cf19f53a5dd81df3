/*
 * Tests batch preparation. The template's placeholders are scanned into fields and matched to CSV
 * headers, either automatically or through an explicit ColumnMapping. BatchPreparationService then
 * repeats each row by its quantity to build print records and collects issues, each tagged with a
 * source row. Row numbers follow the CSV file: the header is row 1, so the first data row is row
 * 2, and mapping problems are reported on row 1. The tests also run BarcodePreflight over repeated
 * record lists and a MappingProfileStore save and load.
 */
package com.caldarel.barcodelabel.batch;

import com.caldarel.barcodelabel.model.LabelTemplate;
import com.caldarel.barcodelabel.model.element.BarcodeElement;
import com.caldarel.barcodelabel.model.element.ElementFrame;
import com.caldarel.barcodelabel.model.element.Symbology;
import com.caldarel.barcodelabel.model.element.TextAlignment;
import com.caldarel.barcodelabel.model.element.TextElement;
import com.caldarel.barcodelabel.model.geometry.DimensionsMm;
import com.caldarel.barcodelabel.model.geometry.InsetsMm;
import com.caldarel.barcodelabel.model.geometry.RectMm;
import com.caldarel.barcodelabel.model.page.PageDefinition;
import com.caldarel.barcodelabel.model.page.PageMode;
import com.caldarel.barcodelabel.model.page.PageOrientation;
import com.caldarel.barcodelabel.workflow.csv.CsvDataset;
import com.caldarel.barcodelabel.workflow.data.RepeatedList;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BatchPreparationServiceTest {

    /**
     * A 60 × 40 mm roll label with a {{product_name}} text and a {{sku}} barcode; the symbology is
     * a parameter so the row tests can use EAN_13 checks.
     */
    static LabelTemplate template(Symbology symbology) {
        var page = new PageDefinition(PageMode.ROLL, new DimensionsMm(60, 40), InsetsMm.ZERO,
                PageOrientation.PORTRAIT, null);
        return LabelTemplate.create("batch", page, List.of(
                new TextElement(ElementFrame.create("name", new RectMm(1, 1, 58, 8), 0),
                        "{{product_name}}", "Dialog", 10, "#000000", false, false, TextAlignment.LEFT),
                new BarcodeElement(ElementFrame.create("code", new RectMm(1, 10, 58, 28), 1),
                        "{{sku}}", symbology, 0.25, 0, false)));
    }

    /** A dataset as the CSV reader gives it: header on row 1, data from row 2. */
    static CsvDataset dataset(List<String> headers, String... rows) {
        List<Map<String, String>> maps = Arrays.stream(rows).map(row -> {
            // A limit of -1 keeps trailing empty cells, so a row ending in a comma, such as a
            // name, 222 and an empty quantity, splits into three cells; without it, cells[2] would
            // throw.
            String[] cells = row.split(",", -1);
            Map<String, String> map = new LinkedHashMap<>();
            for (int i = 0; i < headers.size(); i++) {
                map.put(headers.get(i), cells[i]);
            }
            return map;
        }).toList();
        return new CsvDataset(headers, maps, ',', List.of());
    }

    private static BatchPreparationResult prepare(LabelTemplate template, CsvDataset data) {
        // Scans the template's fields and lets ColumnMapping.automatic pair them with the dataset
        // headers before preparing.
        var mapping = ColumnMapping.automatic(new TemplateFields().scan(template), data.headers());
        return new BatchPreparationService().prepare(template, data, mapping);
    }

    private static List<String> kindsAndRows(BatchPreparationResult result) {
        // Renders each issue as KIND@row so whole issue lists compare in one assertion.
        return result.issues().stream().map(issue -> issue.kind() + "@" + issue.sourceRow()).toList();
    }

    @Test
    void preparesArabicAndEnglishHeadersWithQuantities() {
        var arabic = dataset(List.of("\u0627\u0633\u0645 \u0627\u0644\u0645\u0646\u062a\u062c",
                "\u0627\u0644\u0628\u0627\u0631\u0643\u0648\u062f", "\u0627\u0644\u0643\u0645\u064a\u0629"),
                "\u062d\u0644\u064a\u0628,111,3", "\u062e\u0628\u0632,222,");
        var result = prepare(template(Symbology.CODE_128), arabic);

        assertTrue(result.ready(), result.issues()::toString);
        assertEquals(2, result.sourceRows());
        // Three copies of the first row, then the default one copy of the second.
        assertEquals(4, result.labelCount());
        // Index 2 is still the third copy of the first row; index 3 is the second row's single
        // copy.
        assertEquals("\u062d\u0644\u064a\u0628", result.printRecords().get(2).get("product_name"));
        assertEquals("222", result.printRecords().get(3).get("sku"));
        assertEquals(List.of(2, 2, 2, 3), result.printSourceRows());

        var english = dataset(List.of("Product Name", "Barcode", "Qty"), "Milk,111,2");
        // An English header set maps too, and a quantity of 2 gives 2 labels.
        assertEquals(2, prepare(template(Symbology.CODE_128), english).labelCount());
    }

    @Test
    void reportsMappingIssuesOnRowOne() {
        var template = template(Symbology.CODE_128);
        // No header here matches the sku field, so automatic mapping leaves it unmapped, and that
        // is reported once, on row 1.
        var data = dataset(List.of("name", "qty"), "Milk,1");
        var unmapped = prepare(template, data);
        assertFalse(unmapped.ready());
        assertEquals(List.of("UNMAPPED_FIELD@1"), kindsAndRows(unmapped));

        var missing = new BatchPreparationService().prepare(template, data,
                new ColumnMapping(Map.of("product_name", "name", "sku", "code"), "count", 1, 9, 99));
        assertEquals(List.of("MISSING_COLUMN@1", "MISSING_QUANTITY_COLUMN@1"), kindsAndRows(missing));
        assertTrue(missing.printRecords().isEmpty());
    }

    @Test
    void reportsRowIssuesWithTheirSourceRows() {
        var data = dataset(List.of("name", "sku", "qty"),
                "A,5901234123457,0", "B,5901234123457,x", "C,,1", "D,12AB,1",
                "E,5901234123457,1000", "F,5901234123457,600", "G,5901234123457,600");
        // Traced: quantities 0 and 1000 fall outside the range, x is not a number, row C has no
        // barcode, 12AB is not a valid EAN-13, and the two 600-copy rows together pass the 1000
        // total, so only the second, row 8, is flagged.
        var mapping = new ColumnMapping(Map.of("product_name", "name", "sku", "sku"), "qty", 1, 999, 1000);

        var result = new BatchPreparationService().prepare(template(Symbology.EAN_13), data, mapping);

        assertEquals(List.of("QUANTITY_OUT_OF_RANGE@2", "INVALID_QUANTITY@3", "EMPTY_BARCODE@4",
                "INVALID_BARCODE@5", "QUANTITY_OUT_OF_RANGE@6", "TOTAL_LIMIT_EXCEEDED@8"), kindsAndRows(result));
        assertFalse(result.ready());
        assertEquals(0, result.labelCount());
    }

    @Test
    void preflightReportsEachBadSourceRowOnce() {
        var preflight = new BarcodePreflight(template(Symbology.EAN_13), Map.of("sku", "sku"));
        List<Map<String, ?>> values = List.of(Map.of("sku", "5901234123457"), Map.of("sku", "bad"),
                Map.of("sku", ""));
        // The records hold 2 copies of a valid code, 500 of bad and 3 of an empty value, 505 in
        // all.
        var records = RepeatedList.of(values, List.of(2, 500, 3));
        BooleanSupplier never = () -> false;

        // The source rows are repeated in the same runs, so each bad run maps to one row and is
        // reported once despite its 500 or 3 copies.
        var sameRuns = preflight.checkRecords(records, RepeatedList.of(List.of(2, 3, 4), List.of(2, 500, 3)), never);
        assertEquals(List.of("INVALID_BARCODE@3", "EMPTY_BARCODE@4"),
                sameRuns.stream().map(issue -> issue.kind() + "@" + issue.sourceRow()).toList());

        // Two source rows inside one record run are both reported, each once.
        var rows = RepeatedList.of(List.of(2, 3, 9, 4), List.of(2, 250, 250, 3));
        var split = preflight.checkRecords(records, rows, never);
        assertEquals(List.of(3, 9, 4), split.stream().map(BatchValidationIssue::sourceRow).toList());

        // With an empty source-row list and a supplier that returns true, no issues come back.
        assertTrue(preflight.checkRecords(records, List.of(), () -> true).isEmpty());
    }

    @Test
    void mappingProfileRoundTripsAndRefusesBadNumbers(@TempDir Path folder) throws Exception {
        var store = new MappingProfileStore();
        var mapping = new ColumnMapping(Map.of("sku", "\u0627\u0644\u0643\u0648\u062f", "price", "Price"), "Qty", 2, 50, 500);
        // The profiles subfolder does not exist yet, so save has to create the parent directory.
        Path file = folder.resolve("profiles/shop.properties");

        store.save(file, mapping);
        assertEquals(mapping, store.load(file));

        // A non-numeric value for maxCopiesPerRow must be refused with an IllegalArgumentException
        // whose message names that key.
        Files.writeString(file, "field.sku=code\nmaxCopiesPerRow=many\n");
        var failure = assertThrows(IllegalArgumentException.class, () -> store.load(file));
        assertTrue(failure.getMessage().contains("maxCopiesPerRow"));
    }
}
