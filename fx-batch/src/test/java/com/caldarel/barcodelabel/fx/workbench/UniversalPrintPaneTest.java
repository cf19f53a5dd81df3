/*
 * Drives the print pane of the workbench through its page preview, barcode check, print submission
 * and calibration dialog, running each step on the JavaFX thread through Fx.call. Each test writes
 * its LabelPrinter inline, answering with completed or failed futures, and one test keeps every
 * request it gets in received. Offsets live in a CalibrationStore backed by a preferences node of
 * its own, which the pane reads when it submits. Tests that wait on background work poll with
 * Fx.await before reading the pane's labels.
 */
package com.caldarel.barcodelabel.fx.workbench;

import com.caldarel.barcodelabel.fx.i18n.UiLanguage;
import com.caldarel.barcodelabel.fx.i18n.UiTexts;
import com.caldarel.barcodelabel.model.geometry.DimensionsMm;
import com.caldarel.barcodelabel.print.LabelPrintRequest;
import com.caldarel.barcodelabel.print.LabelPrinter;
import com.caldarel.barcodelabel.print.PrintOffset;
import com.caldarel.barcodelabel.print.PrintResult;
import com.caldarel.barcodelabel.print.java2d.PrintJobFailedException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.prefs.Preferences;

import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ListView;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UniversalPrintPaneTest {

    /**
     * The random suffix gives each test instance its own node, so offsets saved by one test are
     * not seen by another.
     */
    private final Preferences preferences = Preferences.userRoot().node("barcode-label-test-" + UUID.randomUUID());
    /**
     * The pane and the calibration dialog are both built on this store, so a value saved here is
     * what the pane reads at submit time.
     */
    private final CalibrationStore calibrations = new CalibrationStore(preferences);
    /**
     * Filled by the printer in the submit test, whose answer depends on how many requests it has
     * already seen.
     */
    private final List<LabelPrintRequest> received = new ArrayList<>();

    @AfterEach
    void removePreferences() throws Exception {
        // removeNode drops the node together with every key written during the test.
        preferences.removeNode();
    }

    private UniversalPrintPane pane(LabelPrinter printer) {
        var pane = new UniversalPrintPane(UiLanguage.ENGLISH, printer, calibrations);
        pane.setTemplate(Fx.template());
        return pane;
    }

    /**
     * The sku passes the EAN-13 check, unlike the values in the barcode test, so these rows never
     * block printing.
     */
    private static List<Map<String, ?>> records(int count) {
        return Collections.nCopies(count, Map.of("name", "Milk", "sku", "5901234123457"));
    }

    private static String text(Node root, String start) {
        // Takes the first labeled node whose text begins with start, and fails with that prefix as
        // the message when none matches.
        return Fx.labeled(root, text -> text.startsWith(start)).orElseThrow(() -> new AssertionError(start)).getText();
    }

    @Test
    void previewPlansPagesFromRecordsAndStartSlotOrManualFields() throws Exception {
        var pane = Fx.call(() -> pane(request -> CompletableFuture.completedFuture(new PrintResult(0, 0))));
        Fx.call(() -> {
            // With no records loaded, both template fields are listed as blank manual fields and
            // the preview fits on one page.
            assertEquals(List.of("name", "sku"), pane.blankManualFields());
            assertEquals("Page 1 of 1", text(pane, "Page "));
            pane.setRecords(records(40));
            // Forty labels on 21-slot pages need 21 + 19, so two pages.
            assertEquals("Page 1 of 2", text(pane, "Page "));
            // Starting at slot 5 of 21 leaves room for 17 on the first page: 40 labels need 3.
            @SuppressWarnings("unchecked")
            var startSlot = (Spinner<Integer>) pane.lookupAll(".spinner").stream().toList().get(1);
            // The second spinner found in the pane is taken as the start slot; setting it alone
            // updates the page count.
            startSlot.getValueFactory().setValue(5);
            assertEquals("Page 1 of 3", text(pane, "Page "));
            return null;
        });
    }

    @Test
    void unencodableBarcodeIsListedWithItsRowAndBlocksPrinting() throws Exception {
        var pane = Fx.call(() -> pane(request -> CompletableFuture.completedFuture(new PrintResult(0, 0))));
        Fx.call(() -> {
            List<Map<String, ?>> records = List.of(Map.of("name", "Milk", "sku", "5901234123457"),
                    Map.of("name", "Bread", "sku", "12AB"), Map.of("name", "Salt", "sku", " "));
            // The second list gives each record's sheet row, so the bad second and third records
            // are reported as rows 3 and 5, not by index.
            pane.setRecords(records, List.of(2, 3, 5));
            return null;
        });
        // The check runs in the background; the wait ends only when the list holds its two
        // problems and its first item is no longer the Checking text.
        Fx.await(() -> pane.getTop() instanceof ListView<?> list && list.getItems().size() == 2
                && !list.getItems().getFirst().toString().startsWith("Checking"));
        Fx.call(() -> {
            var items = ((ListView<?>) pane.getTop()).getItems();
            // 12AB cannot be an EAN-13, so that row is listed as unencodable; only the start of
            // the message is compared.
            assertTrue(items.get(0).toString().startsWith("Row 3: The EAN_13 barcode value from column \u201csku\u201d cannot be encoded"),
                    items.get(0)::toString);
            // A blank sku is reported as empty rather than as unencodable.
            assertEquals("Row 5: The EAN_13 barcode value from column \u201csku\u201d is empty", items.get(1));
            // A listed problem keeps Print disabled.
            assertTrue(Fx.button(pane, "Print").isDisabled());
            return null;
        });
    }

    @Test
    void submittedPrintCarriesStoredOffsetAndReportsCountsOrFailure() throws Exception {
        var template = Fx.template();
        // Keyed by printer name and the template's page size, which is the key the pane looks up
        // when it submits.
        calibrations.save("Label Printer", template.page().pageSize(), new PrintOffset(1.5, -0.5));
        var pane = Fx.call(() -> pane(request -> {
            received.add(request);
            // The first call succeeds with 2 pages and 40 labels; every later call fails after 1
            // of 2 pages with a paper-jam cause.
            return received.size() == 1
                    ? CompletableFuture.completedFuture(new PrintResult(2, 40))
                    : CompletableFuture.failedFuture(new PrintJobFailedException("Print job failed", new RuntimeException("paper jam"), 1, 2));
        }));
        // Copies 1 and start slot 0; the offset the printer sees comes from the store.
        var request = new LabelPrintRequest(template, records(40), "Label Printer", 1, 0);
        Fx.call(() -> { pane.submitPrint(request); return null; });
        // submitPrint returns before the result is shown, so the test waits for the Printed label.
        Fx.await(() -> Fx.labeled(pane, t -> t.startsWith("Printed")).isPresent());
        assertEquals(new PrintOffset(1.5, -0.5), received.getFirst().offset());
        // The records reach the printer unchanged.
        assertEquals(request.records(), received.getFirst().records());
        assertEquals("Printed 40 labels on 2 pages", Fx.call(() -> text(pane, "Printed")));

        Fx.call(() -> { pane.submitPrint(request); return null; });
        Fx.await(() -> Fx.labeled(pane, t -> t.startsWith("Printing failed")).isPresent());
        // The message is built from the exception's page counts and its cause's text, not from the
        // outer Print job failed text.
        assertEquals("Printing failed after 1 of 2 pages: paper jam", Fx.call(() -> text(pane, "Printing failed")));
    }

    @Test
    void calibrationDialogSavesOffsetsAndRefusesBadInput() throws Exception {
        var paper = new DimensionsMm(210, 297);
        Fx.call(() -> {
            // The dialog is built directly on the shared store; its first button type is the one
            // that saves.
            var dialog = new CalibrationDialog(UiTexts.load(BarcodeLabelWorkbench.class, "messages", UiLanguage.ENGLISH),
                    "Label Printer", paper, calibrations);
            var grid = (GridPane) dialog.getDialogPane().getContent();
            List<TextField> fields = grid.getChildren().stream().filter(TextField.class::isInstance)
                    .map(TextField.class::cast).toList();
            ButtonType save = dialog.getDialogPane().getButtonTypes().getFirst();
            // A non-number in the first field makes Save show an error in the grid and store
            // nothing, so the offset stays ZERO.
            fields.get(0).setText("left");
            ((javafx.scene.control.Button) dialog.getDialogPane().lookupButton(save)).fire();
            assertTrue(Fx.labeled(grid, text -> text.startsWith("Offsets must be numbers")).isPresent());
            assertEquals(PrintOffset.ZERO, calibrations.load("Label Printer", paper));

            // A comma decimal and a Unicode minus sign are both accepted, giving 1.25 and -2.
            fields.get(0).setText("1,25");
            fields.get(1).setText("\u22122");
            ((javafx.scene.control.Button) dialog.getDialogPane().lookupButton(save)).fire();
            return null;
        });
        // A new store over the same node reads the value with the printer name in lower case, so
        // saving writes to preferences and the lookup ignores case.
        assertEquals(new PrintOffset(1.25, -2), new CalibrationStore(preferences).load("label printer", paper));
    }
}
