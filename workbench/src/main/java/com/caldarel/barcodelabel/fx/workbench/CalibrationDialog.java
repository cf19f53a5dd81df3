/*
 * Lets the user enter horizontal and vertical print offsets in millimetres for one printer and
 * paper size, pre-filled from CalibrationStore.load. Saving happens inside an action filter on the
 * Save button. A parse or storage failure puts a localized message in the error label and consumes
 * the event, so the dialog stays open. The test button and status label are package-visible; this
 * class only sets their text and places them in the grid.
 */
package com.caldarel.barcodelabel.fx.workbench;

import com.caldarel.barcodelabel.fx.i18n.UiTexts;
import com.caldarel.barcodelabel.model.geometry.DimensionsMm;
import com.caldarel.barcodelabel.print.PrintOffset;

import java.math.BigDecimal;
import java.util.prefs.BackingStoreException;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

final class CalibrationDialog extends Dialog<Void> {

    final Button testSheet = new Button();
    final Label jobStatus = new Label();

    CalibrationDialog(
            UiTexts texts,
            String printer,
            DimensionsMm paper,
            CalibrationStore store) {
        setTitle(texts.get("calibration.title"));
        setHeaderText(texts.get(
                "calibration.stock", printer, mm(paper.width()), mm(paper.height())));
        // Mirrors the pane for right-to-left languages; field() turns the number fields back to
        // left-to-right.
        getDialogPane().setNodeOrientation(texts.language().orientation());

        // Falls back to PrintOffset.ZERO when nothing usable is stored, so both fields then show
        // "0".
        PrintOffset initial = store.load(printer, paper);
        TextField horizontal = field(initial.horizontalMm());
        TextField vertical = field(initial.verticalMm());

        Label hint = new Label(texts.get("calibration.hint",
                mm(CalibrationSheet.referenceMm(paper.width())),
                mm(CalibrationSheet.referenceMm(paper.height()))));
        hint.setWrapText(true);
        hint.setPrefWidth(420);
        testSheet.setText(texts.get("calibration.test"));
        jobStatus.setWrapText(true);
        Label error = new Label();
        error.setWrapText(true);
        error.getStyleClass().add("validation-error");

        GridPane grid = new GridPane();
        grid.setPadding(new Insets(8));
        grid.setHgap(12);
        grid.setVgap(8);
        grid.add(testSheet, 0, 0, 2, 1);
        grid.add(hint, 0, 1, 2, 1);
        grid.addRow(2, new Label(texts.get("calibration.horizontal")), horizontal);
        grid.addRow(3, new Label(texts.get("calibration.vertical")), vertical);
        grid.add(jobStatus, 0, 4, 2, 1);
        grid.add(error, 0, 5, 2, 1);
        getDialogPane().setContent(grid);

        ButtonType save = new ButtonType(
                texts.get("calibration.save"), ButtonBar.ButtonData.OK_DONE);
        getDialogPane().getButtonTypes().setAll(save,
                new ButtonType(texts.get("dialog.cancel"), ButtonBar.ButtonData.CANCEL_CLOSE));
        getDialogPane().lookupButton(save).addEventFilter(ActionEvent.ACTION, event -> {
            try {
                // NumberFormatException from parse is an IllegalArgumentException, so bad text
                // lands in the first catch along with any IllegalArgumentException from the
                // PrintOffset constructor.
                store.save(printer, paper, new PrintOffset(
                        parse(horizontal), parse(vertical)));
            } catch (IllegalArgumentException invalid) {
                error.setText(texts.get("calibration.invalid"));
                event.consume();
            } catch (BackingStoreException
                    | SecurityException failure) {
                error.setText(texts.get(
                        "calibration.saveFailed", failure.getMessage()));
                event.consume();
            }
        });
        // Both buttons map to null, so the saved offset can be seen only through the store.
        setResultConverter(button -> null);
    }

    private static TextField field(double value) {
        TextField field = new TextField(mm(value));
        field.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
        field.setPrefColumnCount(8);
        return field;
    }

    /** Accepts the Arabic decimal separator, a comma and the minus sign. */
    private static double parse(TextField field) {
        String input = field.getText().strip()
                .replace('\u066b', '.')
                .replace(',', '.')
                .replace('\u2212', '-');
        // BigDecimal rejects forms that Double.parseDouble would accept, such as "NaN", "Infinity"
        // or a trailing "d", and an empty field throws. Example: "−1,5" becomes "-1.5", giving
        // -1.5.
        return new BigDecimal(input).doubleValue();
    }

    /**
     * BigDecimal.valueOf goes through Double.toString, so 63.5 gives "63.5"; stripping turns 100.0
     * into 1E+2, which toPlainString prints as "100".
     */
    private static String mm(double value) {
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }
}
