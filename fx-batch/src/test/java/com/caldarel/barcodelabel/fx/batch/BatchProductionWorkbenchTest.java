/*
 * Drives the batch production window. Each test writes a CSV to a temp file, imports it through
 * the batch pane, and waits until the dataset appears. Prepare batch is clicked and the test polls
 * until the pane stops working before checking results. Print records reach the label workbench's
 * print pane only after a preparation that is ready. A bad row is listed with its CSV row number
 * and keeps printing disabled. The last test restores a saved mapping profile through a session
 * snapshot.
 */
package com.caldarel.barcodelabel.fx.batch;

import com.caldarel.barcodelabel.batch.ColumnMapping;
import com.caldarel.barcodelabel.batch.MappingProfileStore;
import com.caldarel.barcodelabel.fx.i18n.UiLanguage;
import com.caldarel.barcodelabel.fx.workbench.Fx;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javafx.scene.Scene;
import javafx.scene.control.ListView;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BatchProductionWorkbenchTest {

    @TempDir
    Path folder;

    /**
     * applyCss needs the node inside a Scene, and it creates control skins so that lookups can
     * reach the nodes they contain.
     */
    private static BatchProductionWorkbench production() {
        var production = new BatchProductionWorkbench(Fx.template(), UiLanguage.ENGLISH);
        new Scene(production, 1200, 800);
        production.applyCss();
        return production;
    }

    /**
     * Fires the button on the JavaFX thread, then polls until the working flag clears, so callers
     * see the finished result.
     */
    private static void prepare(BatchProductionWorkbench production) throws Exception {
        Fx.call(() -> { Fx.button(production.batchPane(), "Prepare batch").fire(); return null; });
        Fx.await(() -> !production.batchPane().workingProperty().get());
    }

    private BatchProductionWorkbench imported(String csv) throws Exception {
        Path file = Files.writeString(folder.resolve("batch.csv"), csv);
        var production = Fx.call(BatchProductionWorkbenchTest::production);
        Fx.call(() -> { production.batchPane().importCsv(file); return null; });
        // The import counts as done once the pane holds a dataset.
        Fx.await(() -> production.batchPane().getDataset() != null);
        return production;
    }

    @Test
    void preparedBatchBecomesThePrintSource() throws Exception {
        // The quantities are 3 and 2, so 5 labels come from 2 rows, and index 4 is the second
        // row's last copy; records are keyed by the template field name, not by the CSV header.
        var production = imported("\u0627\u0633\u0645 \u0627\u0644\u0645\u0646\u062a\u062c,\u0627\u0644\u0628\u0627\u0631\u0643\u0648\u062f,\u0627\u0644\u0643\u0645\u064a\u0629\n"
                + "\u062d\u0644\u064a\u0628,5901234123457,3\n\u062e\u0628\u0632,4006381333931,2\n");
        Fx.call(() -> {
            // Before preparation the print pane's list shows a prompt in place of records.
            assertEquals("Prepare the batch before printing",
                    ((ListView<?>) production.labelWorkbench().printPane().getTop()).getItems().getFirst());
            return null;
        });
        prepare(production);
        Fx.call(() -> {
            var result = production.batchPane().getResult();
            assertTrue(result.ready());
            assertTrue(Fx.labeled(production, "5 labels ready from 2 rows"::equals).isPresent());
            var records = production.labelWorkbench().printPane().getRecords();
            assertEquals(5, records.size());
            assertEquals("\u062e\u0628\u0632", records.get(4).get("name"));
            return null;
        });
    }

    @Test
    void badRowIsListedWithItsRowAndPrintingWaits() throws Exception {
        // Row 3 is the second data row, whose 12AB cannot be an EAN-13; preparation fails, so the
        // label workbench gets no dataset and Print stays disabled.
        var production = imported("name,sku,qty\nMilk,5901234123457,1\nBread,12AB,2\n");
        prepare(production);
        Fx.call(() -> {
            assertTrue(!production.batchPane().getResult().ready());
            var issues = (ListView<?>) production.batchPane().lookup(".list-view");
            assertTrue(issues.getItems().getFirst().toString()
                    .startsWith("Error in row 3: The EAN_13 barcode value from column \u201csku\u201d cannot be encoded"));
            assertNull(production.labelWorkbench().getDataset());
            assertTrue(Fx.button(production.labelWorkbench().printPane(), "Print").isDisabled());
            return null;
        });
    }

    @Test
    void savedMappingProfileRestoresTheMapping(@TempDir Path profiles) throws Exception {
        // With two code columns, the saved profile decides that sku comes from Other code.
        var production = imported("Title,Code,Other code,Copies\nMilk,5901234123457,4006381333931,1\n");
        var pane = production.batchPane();
        var chosen = new ColumnMapping(Map.of("name", "Title", "sku", "Other code"), "Copies", 2, 10, 50);
        Path file = profiles.resolve("shop.properties");
        new MappingProfileStore().save(file, chosen);

        ColumnMapping loaded = new MappingProfileStore().load(file);
        Fx.call(() -> {
            var session = pane.snapshotSession();
            // Restoring a session that holds the loaded mapping must make the snapshot report it,
            // and the status line must show the text for the batch.mappingLoaded key.
            pane.restoreSession(new BatchDataMappingPane.Session(session.dataset(), "batch.csv", loaded, loaded,
                    null, "batch.mappingLoaded", false));
            assertEquals(chosen, pane.snapshotSession().mapping());
            assertTrue(Fx.labeled(pane, "Mapping loaded; prepare again"::equals).isPresent());
            return null;
        });
    }
}
