/*
 * Tests the design-and-print workbench as the batch production window embeds it. The tests cover
 * saving and reopening templates, keeping the design when a file cannot be read, applying preset
 * and custom paper, the custom paper dialog's checks, and importing CSV into the grid and print
 * records. File actions are started on the JavaFX thread, then awaited through the working flag.
 * Controls are found by text or style class with the Fx helpers.
 */
package com.caldarel.barcodelabel.fx.workbench;

import com.caldarel.barcodelabel.fx.batch.BatchProductionWorkbench;
import com.caldarel.barcodelabel.fx.i18n.UiLanguage;
import com.caldarel.barcodelabel.fx.i18n.UiTexts;
import com.caldarel.barcodelabel.model.LabelTemplate;
import com.caldarel.barcodelabel.model.geometry.DimensionsMm;
import com.caldarel.barcodelabel.model.geometry.InsetsMm;
import com.caldarel.barcodelabel.model.page.PageDefinition;
import com.caldarel.barcodelabel.model.page.PageMode;
import com.caldarel.barcodelabel.model.page.PageOrientation;
import com.caldarel.barcodelabel.workflow.paper.PaperPreset;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javafx.scene.Scene;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BarcodeLabelWorkbenchTest {

    @TempDir
    Path folder;

    /** The design-and-print workbench as the application's batch production window builds it. */
    private static BarcodeLabelWorkbench workbench(LabelTemplate template) {
        var production = new BatchProductionWorkbench(template, UiLanguage.ENGLISH);
        new Scene(production, 1200, 800);
        production.applyCss();
        return production.labelWorkbench();
    }

    /**
     * Polls, off the JavaFX thread, until the workbench's working flag is false.
     */
    private static void idle(BarcodeLabelWorkbench workbench) throws Exception {
        Fx.await(() -> !workbench.workingProperty().get());
    }

    /**
     * Returns the full text of the first labeled control starting with the prefix, or throws an
     * AssertionError naming the prefix, which is how status checks fail.
     */
    private static String status(BarcodeLabelWorkbench workbench, String start) {
        return Fx.labeled(workbench, text -> text.startsWith(start)).orElseThrow(() -> new AssertionError(start)).getText();
    }

    @Test
    void savedTemplateOpensAgainAndBrokenFileKeepsTheDesign() throws Exception {
        Path file = folder.resolve("shelf.label.json");
        Path broken = Files.writeString(folder.resolve("broken.label.json"), "{ not json");
        var saving = Fx.call(() -> workbench(Fx.template()));
        // After saving, the workbench must remember the saved path as its current template file.
        Fx.call(() -> { saving.saveTo(file); return null; });
        idle(saving);
        assertEquals(file, Fx.call(saving::getCurrentTemplateFile));

        // A workbench with an empty design must end up holding a template equal to the one saved.
        var opening = Fx.call(() -> workbench(LabelTemplate.create("other", Fx.template().page(), List.of())));
        Fx.call(() -> { opening.open(file); return null; });
        idle(opening);
        assertEquals(Fx.call(saving::getTemplate), Fx.call(opening::getTemplate));

        LabelTemplate before = Fx.call(opening::getTemplate);
        // Opening the invalid file must leave both the design and the current file unchanged and
        // show a failure status; status throws if that text is missing.
        Fx.call(() -> { opening.open(broken); return null; });
        idle(opening);
        assertEquals(before, Fx.call(opening::getTemplate));
        assertEquals(file, Fx.call(opening::getCurrentTemplateFile));
        Fx.call(() -> status(opening, "The operation failed: "));
    }

    @Test
    void presetAndCustomPapersApplyToTheDesign() throws Exception {
        var roll = new PageDefinition(PageMode.ROLL, new DimensionsMm(50, 30), InsetsMm.ZERO, PageOrientation.PORTRAIT, null);
        var store = CustomPaperStore.inMemory();
        Fx.call(() -> {
            var workbench = workbench(LabelTemplate.create("roll", roll, List.of()));
            @SuppressWarnings("unchecked")
            ComboBox<PaperPreset> presets = (ComboBox<PaperPreset>) workbench.lookup(".combo-box");
            PaperPreset a4 = workbench.paperPresets().find("a4-3x7-63.5x38.1").orElseThrow();
            assertEquals("Sheet 3 \u00d7 7, labels 63.5 \u00d7 38.1 mm", workbench.presetName(a4));
            presets.setValue(a4);
            // Firing the apply button with the A4 preset selected replaces the roll page with the
            // preset's page.
            Fx.button(workbench, "Apply paper to the design").fire();
            assertEquals(a4.page(), workbench.getTemplate().page());

            // Saving a custom paper stores it, selects it in the picker, and applies its page, so
            // the design goes from the A4 set above back to the roll.
            workbench.setCustomPaperStore(store);
            var custom = new PaperPreset("custom:Small", "Small", "custom", roll);
            workbench.saveCustomPaper(custom);
            assertEquals(List.of(custom), workbench.savedPaperSizes());
            assertEquals(List.of(custom), store.load());
            assertEquals(roll, workbench.getTemplate().page());
            assertEquals(custom, presets.getValue());
            // Deleting removes the selected custom paper from both the store and the picker.
            workbench.deletePaper();
            assertTrue(store.load().isEmpty());
            assertTrue(presets.getItems().stream().noneMatch(custom::equals));
            return null;
        });
    }

    @Test
    void customPaperDialogKeepsLayoutThatDoesNotFitWithItsReason() throws Exception {
        Fx.call(() -> {
            var dialog = new CustomPaperDialog(UiTexts.load(BarcodeLabelWorkbench.class, "messages", UiLanguage.ENGLISH));
            var grid = (GridPane) dialog.getDialogPane().getContent();
            // The dialog's text fields are taken in grid child order, which the indexes below
            // depend on.
            List<TextField> fields = grid.getChildren().stream().filter(TextField.class::isInstance)
                    .map(TextField.class::cast).toList();
            fields.get(7).setText("4"); // columns: four 63.5 mm labels are wider than A4
            // The first button type is taken as the apply action; firing it with bad input leaves
            // the reason shown in the grid.
            ButtonType apply = dialog.getDialogPane().getButtonTypes().getFirst();
            ((javafx.scene.control.Button) dialog.getDialogPane().lookupButton(apply)).fire();
            assertTrue(Fx.labeled(grid, "The labels do not fit inside the margins."::equals).isPresent());
            // A non-numeric column count is rejected with its own message before any fit check.
            fields.get(7).setText("three");
            ((javafx.scene.control.Button) dialog.getDialogPane().lookupButton(apply)).fire();
            assertTrue(Fx.labeled(grid, "Columns must be a whole number."::equals).isPresent());
            return null;
        });
    }

    @Test
    void importedCsvFillsTheGridAndBecomesThePrintRecords() throws Exception {
        // A header plus two data rows.
        Path csv = Files.writeString(folder.resolve("items.csv"), "name,sku\nMilk,5901234123457\nBread,4006381333931\n");
        var workbench = Fx.call(() -> workbench(Fx.template()));
        Fx.call(() -> { workbench.importCsv(csv); return null; });
        idle(workbench);
        Fx.call(() -> {
            assertEquals(2, workbench.getDataset().rows().size());
            var table = (javafx.scene.control.TableView<?>) workbench.lookup(".table-view");
            assertEquals(2, table.getItems().size());
            // Print records are header-to-cell maps in file row order.
            assertEquals(List.of(Map.of("name", "Milk", "sku", "5901234123457"),
                    Map.of("name", "Bread", "sku", "4006381333931")), workbench.printPane().getRecords());
            status(workbench, "Imported 2 records from items.csv");
            status(workbench, "2 records, 2 columns");
            return null;
        });
        // The dataset must still be set when read back in a separate JavaFX call.
        assertNotEquals(null, Fx.call(workbench::getDataset));
    }
}
