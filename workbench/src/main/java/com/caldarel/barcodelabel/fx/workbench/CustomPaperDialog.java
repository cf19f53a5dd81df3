/*
 * Edits one paper preset as typed text: page mode, page size and four margins, plus a grid of
 * labels with sizes and gaps for sheet mode only. build() parses the fields and constructs the
 * page model, and it runs twice. The Apply filter calls it to validate, showing a localized
 * message and consuming the event on failure; the result converter calls it again to create the
 * PaperPreset. Choosing a mode other than SHEET disables the grid fields and zeroes the margins.
 * An optional seed is filled in after the mode listener is installed.
 */
package com.caldarel.barcodelabel.fx.workbench;

import com.caldarel.barcodelabel.fx.i18n.UiLanguage;
import com.caldarel.barcodelabel.fx.i18n.UiTexts;
import com.caldarel.barcodelabel.model.geometry.DimensionsMm;
import com.caldarel.barcodelabel.model.geometry.InsetsMm;
import com.caldarel.barcodelabel.model.page.PageDefinition;
import com.caldarel.barcodelabel.model.page.PageMode;
import com.caldarel.barcodelabel.model.page.PageOrientation;
import com.caldarel.barcodelabel.model.page.SheetLayout;
import com.caldarel.barcodelabel.workflow.paper.PaperPreset;

import java.math.BigDecimal;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.util.StringConverter;

/**
 * Editor for a complete custom stock/page layout.
 */
final class CustomPaperDialog extends Dialog<PaperPreset> {

    static final String CATEGORY = "custom";
    /**
     * Ids are this prefix plus the display name, so isCustom recognises presets built here, and
     * two presets with the same name share an id.
     */
    static final String ID_PREFIX = CATEGORY + ":";

    /** Whether a preset was created through this dialog. */
    static boolean isCustom(PaperPreset preset) {
        return preset != null && preset.id().startsWith(ID_PREFIX);
    }

    private final UiTexts texts;
    private final TextField name = new TextField();
    private final ComboBox<PageMode> mode = new ComboBox<>();
    private final TextField pageWidth = field("210");
    private final TextField pageHeight = field("297");
    private final TextField top = field("10");
    private final TextField right = field("5");
    private final TextField bottom = field("10");
    private final TextField left = field("5");
    private final TextField columns = field("3");
    private final TextField rows = field("7");
    private final TextField labelWidth = field("63.5");
    private final TextField labelHeight = field("38.1");
    private final TextField horizontalGap = field("2.5");
    private final TextField verticalGap = field("0");
    private final Label error = new Label();

    CustomPaperDialog() {
        // Without supplied texts, the dialog loads its own message bundle in Arabic.
        this(UiTexts.load(CustomPaperDialog.class, "messages", UiLanguage.ARABIC));
    }

    CustomPaperDialog(UiTexts texts) {
        this(texts, null);
    }

    /** A {@code null} seed starts a blank draft; otherwise the name and
     *  the stock are pre-filled from the seed. */
    CustomPaperDialog(UiTexts texts, PaperPreset seed) {
        this.texts = texts;
        getDialogPane().setNodeOrientation(texts.language().orientation());
        setTitle(t("custom.title"));
        setHeaderText(t("custom.header"));
        // Only toString is used, to show localized mode names from keys such as mode.SHEET.
        // fromString returns null, which suffices while the combo box is not editable.
        mode.setConverter(new StringConverter<>() {
            @Override
            public String toString(PageMode value) {
                return value == null ? "" : t("mode." + value.name());
            }

            @Override
            public PageMode fromString(String text) {
                return null;
            }
        });
        mode.getItems().setAll(
                PageMode.SHEET, PageMode.ROLL, PageMode.SINGLE);
        mode.setValue(PageMode.SHEET);

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(8);
        grid.setPadding(new Insets(8));
        // row++ keeps labels and controls in the listed order; the error label takes the row after
        // the last field and spans both columns.
        int row = 0;
        name.setPromptText(t("custom.namePrompt"));
        name.setPrefColumnCount(18);
        add(grid, row++, t("custom.name"), name);
        add(grid, row++, t("custom.mode"), mode);
        add(grid, row++, t("custom.pageWidth"), pageWidth);
        add(grid, row++, t("custom.pageHeight"), pageHeight);
        add(grid, row++, t("custom.top"), top);
        add(grid, row++, t("custom.right"), right);
        add(grid, row++, t("custom.bottom"), bottom);
        add(grid, row++, t("custom.left"), left);
        add(grid, row++, t("custom.columns"), columns);
        add(grid, row++, t("custom.rows"), rows);
        add(grid, row++, t("custom.labelWidth"), labelWidth);
        add(grid, row++, t("custom.labelHeight"), labelHeight);
        add(grid, row++, t("custom.horizontalGap"), horizontalGap);
        add(grid, row++, t("custom.verticalGap"), verticalGap);
        error.getStyleClass().add("validation-error");
        error.setWrapText(true);
        grid.add(error, 0, row, 2, 1);
        getDialogPane().setContent(grid);

        ButtonType apply = new ButtonType(
                t("custom.apply"), ButtonBar.ButtonData.OK_DONE);
        getDialogPane().getButtonTypes().addAll(apply,
                new ButtonType(t("dialog.cancel"),
                        ButtonBar.ButtonData.CANCEL_CLOSE));
        Node applyButton = getDialogPane().lookupButton(apply);
        // Any RuntimeException from parsing or from the model constructors is turned into text by
        // message(), and the event is consumed so the dialog stays open.
        applyButton.addEventFilter(ActionEvent.ACTION, event -> {
            try {
                build();
                error.setText("");
            } catch (RuntimeException exception) {
                error.setText(message(exception));
                event.consume();
            }
        });
        // The listener goes in first, then updateMode runs for the initial SHEET value, then fill.
        // Setting the seed's mode fires the listener, which is why fill sets the mode before the
        // margins.
        mode.valueProperty().addListener((obs, previous, value) -> updateMode());
        updateMode();
        if (seed != null) {
            fill(seed);
        }
        // Apply builds the preset again from the fields that were already validated; Cancel yields
        // null.
        setResultConverter(button -> button == apply ? preset() : null);
    }

    private PaperPreset preset() {
        PageDefinition page = build();
        String typed = name.getText() == null ? "" : name.getText().strip();
        // A blank name falls back to one generated from the label size; for example, 63.5 and 38.1
        // mm fill custom.autoName with "63.5" and "38.1".
        String displayName = typed.isEmpty()
                ? t("custom.autoName", mm(page.labelSize().width()),
                mm(page.labelSize().height()))
                : typed;
        return new PaperPreset(ID_PREFIX + displayName,
                displayName, CATEGORY, page);
    }

    /** Restores every typed field from an existing preset so an edit
     *  round starts from the stock actually being changed. */
    private void fill(PaperPreset preset) {
        PageDefinition page = preset.page();
        name.setText(preset.displayName());
        // This must precede the margins: for a non-sheet mode the listener zeroes the margin
        // fields, which would otherwise overwrite the seed's values.
        mode.setValue(page.mode());
        pageWidth.setText(mm(page.pageSize().width()));
        pageHeight.setText(mm(page.pageSize().height()));
        top.setText(mm(page.margins().top()));
        right.setText(mm(page.margins().right()));
        bottom.setText(mm(page.margins().bottom()));
        left.setText(mm(page.margins().left()));
        SheetLayout layout = page.sheetLayout();
        // Without a layout the grid fields keep their current text, but they stay disabled and
        // build() does not read them.
        if (layout != null) {
            columns.setText(Integer.toString(layout.columns()));
            rows.setText(Integer.toString(layout.rows()));
            labelWidth.setText(mm(layout.labelSize().width()));
            labelHeight.setText(mm(layout.labelSize().height()));
            horizontalGap.setText(mm(layout.horizontalGap()));
            verticalGap.setText(mm(layout.verticalGap()));
        }
    }

    private static String mm(double value) {
        return BigDecimal.valueOf(value).stripTrailingZeros()
                .toPlainString();
    }

    private PageDefinition build() {
        // Fields are read in the order top, right, bottom, left, page width, page height, so the
        // first bad one among them is the one reported.
        InsetsMm margins = new InsetsMm(number(top, "custom.top"),
                number(right, "custom.right"),
                number(bottom, "custom.bottom"),
                number(left, "custom.left"));
        DimensionsMm size = new DimensionsMm(
                number(pageWidth, "custom.pageWidth"),
                number(pageHeight, "custom.pageHeight"));
        // Grid fields are parsed only in SHEET mode, so unreadable text in disabled fields never
        // blocks another mode. Orientation is always PORTRAIT.
        if (mode.getValue() == PageMode.SHEET) {
            SheetLayout layout = new SheetLayout(
                    integer(columns, "custom.columns"),
                    integer(rows, "custom.rows"),
                    new DimensionsMm(number(labelWidth, "custom.labelWidth"),
                            number(labelHeight, "custom.labelHeight")),
                    number(horizontalGap, "custom.horizontalGap"),
                    number(verticalGap, "custom.verticalGap"));
            return new PageDefinition(PageMode.SHEET, size, margins,
                    PageOrientation.PORTRAIT, layout);
        }
        return new PageDefinition(mode.getValue(), size, margins,
                PageOrientation.PORTRAIT, null);
    }

    private void updateMode() {
        boolean sheet = mode.getValue() == PageMode.SHEET;
        columns.setDisable(!sheet);
        rows.setDisable(!sheet);
        labelWidth.setDisable(!sheet);
        labelHeight.setDisable(!sheet);
        horizontalGap.setDisable(!sheet);
        verticalGap.setDisable(!sheet);
        // Leaving sheet mode resets the margins to 0; returning to SHEET does not restore the
        // earlier values.
        if (!sheet) {
            top.setText("0");
            right.setText("0");
            bottom.setText("0");
            left.setText("0");
        }
    }

    private double number(TextField field, String nameKey) {
        try {
            // Double.parseDouble takes only '.' as the decimal point, so "2,5" is reported as not
            // a number, and the field is named through its label key.
            return Double.parseDouble(field.getText().trim());
        } catch (NumberFormatException exception) {
            throw new InvalidInput(t("custom.notANumber", t(nameKey)));
        }
    }

    private int integer(TextField field, String nameKey) {
        try {
            return Integer.parseInt(field.getText().trim());
        } catch (NumberFormatException exception) {
            throw new InvalidInput(t("custom.notAnInteger", t(nameKey)));
        }
    }

    private String message(Throwable error) {
        // A null message gets a generic text, and InvalidInput already carries localized text. Two
        // model messages are matched word for word to their own keys; any other message is shown
        // inside custom.invalidDetail, so changed model wording falls to the default branch.
        String text = error.getMessage();
        if (text == null) {
            return t("custom.invalid");
        }
        if (error instanceof InvalidInput) {
            return text;
        }
        return switch (text) {
            case "margins must leave a positive printable area" ->
                    t("custom.noPrintableArea");
            case "sheet layout does not fit inside the page margins" ->
                    t("custom.doesNotFit");
            default -> t("custom.invalidDetail", text);
        };
    }

    private String t(String key, Object... arguments) {
        return texts.get(key, arguments);
    }

    private static TextField field(String value) {
        TextField field = new TextField(value);
        field.setPrefColumnCount(9);
        return field;
    }

    private static void add(
            GridPane grid, int row, String label, Node control) {
        grid.add(new Label(label), 0, row);
        grid.add(control, 1, row);
    }

    /** An expected user error whose text is already localized. */
    private static final class InvalidInput extends IllegalArgumentException {

        InvalidInput(String message) {
            super(message);
        }
    }
}
