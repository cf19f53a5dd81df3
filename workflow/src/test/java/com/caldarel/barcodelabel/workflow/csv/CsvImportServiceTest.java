/*
 * Checks that CsvImportService.read turns a file written into the JUnit temp folder into a
 * CsvDataset. It checks the headers, the detected delimiter, the rows as maps keyed by header,
 * each row's line number in the file, and the print records. A zero-byte file must be refused.
 */
package com.caldarel.barcodelabel.workflow.csv;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CsvImportServiceTest {

    @TempDir
    Path folder;

    /**
     * Each call writes a fresh file and uses a new service, so the tests share no parser state.
     */
    private CsvDataset read(String name, String content) throws IOException {
        Path file = folder.resolve(name);
        Files.writeString(file, content);
        return new CsvImportService().read(file);
    }

    @Test
    void readsQuotedFieldsWithDelimiterAndLineBreak() throws IOException {
        CsvDataset data = read("items.csv", "\uFEFFname,sku,qty\r\n"
                + "\"Oil, olive\",A1,2\r\n"
                + "\"Two\nlines \"\"quoted\"\"\",B2,1\r\n"
                + "\r\n"
                + "Short,C3\r\n");

        assertEquals(List.of("name", "sku", "qty"), data.headers());
        assertEquals(',', data.delimiter());
        assertEquals(Map.of("name", "Oil, olive", "sku", "A1", "qty", "2"), data.rows().get(0));
        assertEquals("Two\nlines \"quoted\"", data.rows().get(1).get("name"));
        // A short row still gets every header key, filled with an empty string.
        assertEquals("", data.rows().get(2).get("qty"));
        // The quoted line break and the blank line both count as file rows.
        assertEquals(List.of(2, 3, 6), List.of(data.sourceRow(0), data.sourceRow(1), data.sourceRow(2)));
        assertEquals(data.rows(), data.printRecords());
    }

    @Test
    void findsTabAndSemicolonDelimiters() throws IOException {
        // Commas inside the values must not win over the tab, so "1,20" stays whole.
        CsvDataset tabs = read("items.tsv", "name\tprice\nMilk, 1 l\t1,20\n");
        assertEquals('\t', tabs.delimiter());
        assertEquals(Map.of("name", "Milk, 1 l", "price", "1,20"), tabs.rows().getFirst());

        // The semicolon is found even with a .txt name, and non-ASCII headers work as keys.
        CsvDataset semicolons = read("items.txt", "\u0627\u0644\u0627\u0633\u0645;\u0627\u0644\u0633\u0639\u0631\n\u062d\u0644\u064a\u0628;5\n");
        assertEquals(';', semicolons.delimiter());
        assertEquals("5", semicolons.rows().getFirst().get("\u0627\u0644\u0633\u0639\u0631"));
    }

    @Test
    void headerOnlyGivesNoRowsAndEmptyFileIsRefused() throws IOException {
        CsvDataset data = read("empty.csv", "name,sku\n");
        assertEquals(List.of("name", "sku"), data.headers());
        assertTrue(data.rows().isEmpty());
        // A header alone gives zero rows, but an empty file throws.
        assertThrows(IOException.class, () -> read("nothing.csv", ""));
    }
}
