/*
 * Previews and prints labels from a template, using either the supplied data records or, when none
 * are set, a single record built from typed manual values. Changing the template or records
 * rebuilds the manual inputs, restarts barcode preflight on a virtual thread, resets the
 * start-slot range and re-plans pages through the sheet layout engine. Preview rendering then runs
 * on another virtual thread and reports back through Platform.runLater, and a shared generation
 * counter drops stale results. Printing is allowed only with no validation messages, a known
 * printer, a template and at least one planned page. The job confirms, applies the stored
 * calibration offset and runs through the label printer while the printing flag is set.
 */
package com.caldarel.barcodelabel.fx.workbench;

import com.caldarel.barcodelabel.batch.BarcodePreflight;
import com.caldarel.barcodelabel.batch.BarcodeValidationCache;
import com.caldarel.barcodelabel.batch.BatchValidationIssue;
import com.caldarel.barcodelabel.batch.TemplateFields;
import com.caldarel.barcodelabel.fx.i18n.Counted;
import com.caldarel.barcodelabel.fx.i18n.UiLanguage;
import com.caldarel.barcodelabel.fx.i18n.UiTexts;
import com.caldarel.barcodelabel.model.LabelTemplate;
import com.caldarel.barcodelabel.model.page.PageDefinition;
import com.caldarel.barcodelabel.model.page.PageMode;
import com.caldarel.barcodelabel.model.unit.UnitConversions;
import com.caldarel.barcodelabel.print.LabelPlacement;
import com.caldarel.barcodelabel.print.LabelPrintRequest;
import com.caldarel.barcodelabel.print.LabelPrinter;
import com.caldarel.barcodelabel.print.PrintOffset;
import com.caldarel.barcodelabel.print.SheetLayoutEngine;
import com.caldarel.barcodelabel.print.SheetPage;
import com.caldarel.barcodelabel.print.SheetPlan;
import com.caldarel.barcodelabel.print.java2d.Java2DLabelPrinter;
import com.caldarel.barcodelabel.print.java2d.PrintCancelledException;
import com.caldarel.barcodelabel.print.java2d.PrintJobFailedException;
import com.caldarel.barcodelabel.print.java2d.PrinterCatalog;
import com.caldarel.barcodelabel.print.java2d.PrinterDescriptor;
import com.caldarel.barcodelabel.print.java2d.PrinterNotFoundException;
import com.caldarel.barcodelabel.render.RenderRequest;
import com.caldarel.barcodelabel.render.java2d.BufferedImageLabelRenderer;
import com.caldarel.barcodelabel.workflow.data.RepeatedList;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.feather.Feather;

/** Reusable renderer, planner, and print workflow for normal and sheet labels. */
public final class UniversalPrintPane extends BorderPane {
    private final UiTexts texts;
    final BarcodeIssueTexts barcodeTexts;
    /**
     * Holds barcode messages and status lines such as "checking"; while it has any item,
     * updatePrintAvailability and submitPrint block printing, so even a progress line counts as a
     * block.
     */
    private final ListView<String> validation = new ListView<>();
    /**
     * When true, checkBarcodes shows a single "prepare" message instead of running a preflight,
     * which keeps the validation list non-empty and printing disabled.
     */
    private boolean batchValidationRequired;
    /**
     * Source row numbers handed to the preflight for numbering issues; the public setRecords
     * leaves this empty.
     */
    private List<Integer> sourceRows = List.of();
    /**
     * The preflight task whose result may still be shown; handlers compare against it so a
     * superseded task's result is dropped.
     */
    private Task<List<String>> preflight;

    private final ObjectProperty<LabelTemplate> template = new SimpleObjectProperty<>(this, "template");
    private final ObjectProperty<List<Map<String, ?>>> records =
            new SimpleObjectProperty<>(this, "records", List.of());

    private final ComboBox<String> printers = new ComboBox<>();
    private final Spinner<Integer> copies = new Spinner<>(1, 999, 1);
    /**
     * Range is replaced in reset() with 1 to the sheet's labels per page; until then only slot 1
     * exists.
     */
    private final Spinner<Integer> startSlot = new Spinner<>(1, 1, 1);
    private final ImageView preview = new ImageView();
    private final Label status = new Label();
    private final Label pageStatus = new Label();
    private final Button previous;
    private final Button next;
    private final Button print;
    private final Button cancelPrint;
    private final CheckBox allPages = new CheckBox();
    /**
     * From/to page factories are replaced in resetPreview with 1 to the planned page count.
     */
    private final Spinner<Integer> fromPage = new Spinner<>(1, 1, 1);
    private final Spinner<Integer> toPage = new Spinner<>(1, 1, 1);
    /**
     * Field name to input, in template scan order; the order drives the grid rows, the blank-field
     * list and the manual record.
     */
    private final Map<String, TextField> manualValues = new LinkedHashMap<>();
    private final GridPane manualGrid = new GridPane();
    private final VBox manualBox = new VBox(6);
    private final TemplateFields templateFields = new TemplateFields();

    private final SheetLayoutEngine planner = new SheetLayoutEngine();
    private final BufferedImageLabelRenderer renderer = new BufferedImageLabelRenderer();
    private final PrinterCatalog printerCatalog = new PrinterCatalog();
    private final LabelPrinter labelPrinter;
    private final CalibrationStore calibrations;
    private final ReadOnlyBooleanWrapper printing = new ReadOnlyBooleanWrapper(this, "printing");
    /**
     * Bumped for every preview request and on each path that clears the plan; a render result is
     * applied only if the counter still equals the value taken for that request.
     */
    private final AtomicLong generation = new AtomicLong();
    /**
     * Zero-based index into pages for the shown preview page.
     */
    private int pageIndex;
    /**
     * Null when there is no template or layout planning threw; print() reads it only after print
     * is enabled, which requires pages.
     */
    private SheetPlan sheetPlan;
    private List<SheetPage> pages = List.of();
    /**
     * Records used for layout and preview: the data records, or one manual record with
     * placeholders when there are none.
     */
    private List<Map<String, ?>> previewRecords = List.of();
    private final BarcodeValidationCache barcodeCache;

    /** Captures the current print settings and typed manual values. */
    public Session snapshotSession() {
        // Copies each field's current text so the session is independent of later edits.
        Map<String, String> typed = new LinkedHashMap<>();
        manualValues.forEach((name, field) -> typed.put(name, field.getText()));
        return new Session(printers.getValue(), copies.getValue(), startSlot.getValue(),
                allPages.isSelected(), fromPage.getValue(), toPage.getValue(), pageIndex, typed);
    }

    /** Restores a session; stale page positions are clamped to the current output. */
    public void restoreSession(Session session) {
        // Field text and start slot changes can each trigger resetPreview, which sets pageIndex to
        // 0, so the saved page index is applied last.
        printers.setValue(session.printer());
        copies.getValueFactory().setValue(session.copies());
        manualValues.forEach((name, field) -> field.setText(
                session.manualValues().getOrDefault(name, "")));
        startSlot.getValueFactory().setValue(session.startSlot());
        allPages.setSelected(session.allPages());
        fromPage.getValueFactory().setValue(session.fromPage());
        toPage.getValueFactory().setValue(session.toPage());
        // Clamp example: with 3 pages a saved index of 5 becomes min(5, 2) = 2; with no pages min
        // gives -1 and max lifts it to 0, and renderPreview then returns early.
        pageIndex = Math.max(0, Math.min(session.pageIndex(), pages.size() - 1));
        renderPreview();
    }

    public UniversalPrintPane() {
        // Defaults the interface language to Arabic.
        this(UiLanguage.ARABIC);
    }

    public UniversalPrintPane(UiLanguage language) {
        this(language, new BarcodeValidationCache());
    }

    /** Uses the given cache for barcode validation results. */
    public UniversalPrintPane(UiLanguage language, BarcodeValidationCache cache) {
        // Calibration offsets are kept in the user preferences node "printCalibration" under this
        // class's package node.
        this(language, new Java2DLabelPrinter(), new CalibrationStore(Preferences.userNodeForPackage(
                UniversalPrintPane.class).node("printCalibration")), cache);
    }

    /**
     * Package-private constructors let another label printer or calibration store be supplied.
     */
    UniversalPrintPane(UiLanguage language, LabelPrinter labelPrinter) {
        this(language, labelPrinter, new CalibrationStore(Preferences.userNodeForPackage(
                UniversalPrintPane.class).node("printCalibration")));
    }

    UniversalPrintPane(UiLanguage language, LabelPrinter labelPrinter, CalibrationStore calibrations) {
        this(language, labelPrinter, calibrations, new BarcodeValidationCache());
    }

    private UniversalPrintPane(UiLanguage language, LabelPrinter labelPrinter,
            CalibrationStore calibrations, BarcodeValidationCache cache) {
        barcodeCache = Objects.requireNonNull(cache);
        this.labelPrinter = labelPrinter;
        this.calibrations = calibrations;
        // Texts must be loaded before the buttons below, because t() reads them.
        this.texts = UiTexts.load(UniversalPrintPane.class, "messages", language);
        this.barcodeTexts = new BarcodeIssueTexts(language);
        previous = IconButtons.create(Feather.CHEVRON_LEFT, t("print.previous"));
        next = IconButtons.create(Feather.CHEVRON_RIGHT, t("print.next"));
        print = IconButtons.create(Feather.PRINTER, t("print.print"));
        cancelPrint = IconButtons.create(Feather.X_CIRCLE, t("print.cancel"));
        // Mirror the arrow icons in right-to-left layouts.
        ObservableValue<Double> arrowRotation = effectiveNodeOrientationProperty()
                .map(orientation -> orientation == NodeOrientation.RIGHT_TO_LEFT ? 180.0 : 0.0);
        // The rotation is bound, so switching orientation later flips the arrows without further
        // code.
        previous.getGraphic().rotateProperty().bind(arrowRotation);
        next.getGraphic().rotateProperty().bind(arrowRotation);
        status.setText(t("print.ready"));
        allPages.setText(t("print.allPages"));
        getStyleClass().add("universal-print-pane");
        preview.setPreserveRatio(true);
        preview.setSmooth(true);
        preview.setFitHeight(670);
        ScrollPane scroll = new ScrollPane(preview);
        scroll.setFitToWidth(true);
        scroll.setPannable(true);
        setCenter(scroll);
        // settings() also configures the spinners, range controls and cancel button, so it runs
        // before any listener below can fire.
        setRight(settings());
        setBottom(navigation());
        // Manual fields are rebuilt first so that reset(), via resetPreview, builds the manual
        // record from the new template's field set.
        template.addListener((observable, oldValue, value) -> {
            rebuildManualFields();
            checkBarcodes();
            reset();
        });
        records.addListener((observable, oldValue, value) -> {
            // Manual inputs are shown only when there are no records, so their visibility follows
            // each records change.
            updateManualVisibility();
            checkBarcodes();
            reset();
        });
        // A different start slot shifts label placement, so the page plan and preview are
        // recomputed.
        startSlot.valueProperty().addListener((observable, oldValue, value) -> resetPreview());
        previous.setOnAction(event -> move(-1));
        next.setOnAction(event -> move(1));
        print.setOnAction(event -> print());
        // Printer discovery runs in the background; until it completes the printer list is empty
        // and printing stays disabled.
        loadPrinters();
        updateNavigation();
        updatePrintAvailability();
    }

    /** True while a print job is running. */
    public ReadOnlyBooleanProperty printingProperty() {
        return printing.getReadOnlyProperty();
    }

    public LabelTemplate getTemplate() { return template.get(); }
    public void setTemplate(LabelTemplate value) { template.set(value); }
    public ObjectProperty<LabelTemplate> templateProperty() { return template; }

    public List<Map<String, ?>> getRecords() { return records.get(); }
    /**
     * Public callers supply no source rows, so diagnostics get no source row numbers from this
     * pane.
     */
    public void setRecords(List<Map<String, ?>> value) { setRecords(value, List.of()); }

    /** Supplies the source rows used to number barcode diagnostics. */
    void setRecords(List<Map<String, ?>> value, List<Integer> csvRows) {
        sourceRows = csvRows;
        // A null list is treated as no records, which switches the pane to manual entry.
        List<Map<String, ?>> next = value == null ? List.of() : RepeatedList.copyOf(value);
        // Equal records fire no listener, so recheck barcodes directly for the new rows.
        if (next.equals(getRecords())) {
            checkBarcodes();
        }
        // The property is set only on a real change, so listeners run once per distinct record
        // list.
        if (!next.equals(getRecords())) {
            records.set(next);
        }
    }
    public ObjectProperty<List<Map<String, ?>>> recordsProperty() { return records; }

    /** While batch validation is pending, printing stays blocked. */
    public void setBatchValidationRequired(boolean required) {
        // Acts only on a change, so repeating the same flag does not restart the preflight.
        if (batchValidationRequired != required) {
            batchValidationRequired = required;
            checkBarcodes();
        }
    }

    private void checkBarcodes() {
        // Any running preflight is cancelled and forgotten before deciding what to show, so its
        // later result is ignored.
        if (preflight != null) {
            preflight.cancel();
        }
        preflight = null;
        if (batchValidationRequired) {
            showValidation(List.of(t("barcode.prepare")));
            return;
        }
        List<Map<String, ?>> data = getRecords();
        // No template or no records means there is nothing to validate; manual input is not
        // checked here.
        if (getTemplate() == null || data.isEmpty()) {
            showValidation(List.of());
            return;
        }
        // Built with an empty map and the shared cache; a template without barcodes needs no
        // background task.
        BarcodePreflight check = new BarcodePreflight(getTemplate(), Map.of(), barcodeCache);
        if (!check.hasBarcodes()) {
            showValidation(List.of());
            return;
        }
        // Rows and data are captured on the FX thread so the worker does not read fields that
        // later changes replace.
        List<Integer> rows = sourceRows;
        Task<List<String>> task = new Task<>() {
            @Override
            protected List<String> call() {
                // The cancellation check lets a superseded task stop partway through the records.
                List<BatchValidationIssue> issues = check.checkRecords(
                        data, rows, () -> isCancelled());
                // Each issue becomes one localized line with its source row and a description from
                // the barcode texts.
                return issues.stream().map(issue -> t("barcode.inRow",
                        issue.sourceRow(), barcodeTexts.describe(issue))).toList();
            }
        };
        preflight = task;
        showValidation(List.of(t("barcode.checking")));
        task.setOnSucceeded(event -> {
            // Identity check: only the latest task may clear preflight and publish its messages.
            if (preflight == task) {
                preflight = null;
                showValidation(task.getValue());
            }
        });
        task.setOnFailed(event -> {
            if (preflight == task) {
                preflight = null;
                showValidation(List.of(t("print.failed",
                        rootMessage(task.getException()))));
            }
        });
        // A virtual thread keeps the FX thread free while records are checked.
        Thread.ofVirtual().name("barcode-preflight").start(task);
    }

    private void showValidation(List<String> messages) {
        validation.getItems().setAll(messages);
        // Height is 28 per row for up to 4 rows plus 4: two messages give 60, ten messages are
        // capped at 116 and scroll.
        validation.setPrefHeight(Math.min(messages.size(), 4) * 28 + 4);
        // With no messages the list is removed from the top, so it takes no space.
        setTop(messages.isEmpty() ? null : validation);
        // Any change in the message list can enable or block printing.
        updatePrintAvailability();
    }

    private VBox settings() {
        printers.setPromptText(t("print.printerPrompt"));
        printers.setMaxWidth(Double.MAX_VALUE);
        Button calibrate = IconButtons.create(Feather.SLIDERS, t("calibration.title"));
        calibrate.setMaxWidth(Double.MAX_VALUE);
        // The calibration dialog reads the template's page and the chosen printer, so the button
        // needs both and is blocked during a job.
        calibrate.disableProperty().bind(printing.or(printers.valueProperty().isNull())
                .or(template.isNull()));
        calibrate.setOnAction(event -> calibrationDialog().showAndWait());
        // Typed values are committed when focus leaves a spinner, not only on Enter.
        copies.setEditable(true);
        commitOnFocusLoss(copies);
        startSlot.setEditable(true);
        commitOnFocusLoss(startSlot);
        startSlot.setTooltip(new Tooltip(t("print.startSlotTip")));
        fromPage.setEditable(true);
        commitOnFocusLoss(fromPage);
        toPage.setEditable(true);
        commitOnFocusLoss(toPage);
        // All pages is the default, so the range spinners start disabled and follow the checkbox
        // afterwards.
        allPages.setSelected(true);
        fromPage.setDisable(true);
        toPage.setDisable(true);
        allPages.selectedProperty().addListener((observable, oldValue, selected) -> {
            fromPage.setDisable(selected);
            toPage.setDisable(selected);
        });
        Label from = new Label(t("print.from"));
        Label to = new Label(t("print.to"));
        from.setMinWidth(Region.USE_PREF_SIZE);
        to.setMinWidth(Region.USE_PREF_SIZE);
        fromPage.setPrefWidth(80);
        toPage.setPrefWidth(80);
        HBox range = new HBox(6, from, fromPage, to, toPage);
        range.setAlignment(Pos.CENTER_LEFT);
        print.getStyleClass().add("primary-button");
        print.setMaxWidth(Double.MAX_VALUE);
        cancelPrint.setMaxWidth(Double.MAX_VALUE);
        // Cancel is usable only during a job; the final status comes later from runPrintJob's
        // completion handler.
        cancelPrint.disableProperty().bind(printing.not());
        cancelPrint.setOnAction(event -> {
            labelPrinter.cancelCurrent();
            status.setText(t("print.cancelling"));
        });
        Label manualTitle = new Label(t("print.manualTitle"));
        manualTitle.getStyleClass().add("panel-title");
        Label manualHint = new Label(t("print.manualHint"));
        manualHint.setWrapText(true);
        manualGrid.setHgap(8);
        manualGrid.setVgap(6);
        ColumnConstraints captions = new ColumnConstraints();
        captions.setMinWidth(Region.USE_PREF_SIZE);
        ColumnConstraints inputs = new ColumnConstraints();
        inputs.setHgrow(Priority.ALWAYS);
        manualGrid.getColumnConstraints().setAll(captions, inputs);
        manualBox.getChildren().setAll(manualTitle, manualHint, manualGrid, new Separator());
        // Hides the manual section until a template with fields exists and no records are set.
        updateManualVisibility();
        VBox box = new VBox(8, manualBox, new Label(t("print.printer")), printers,
                calibrate, new Label(t("print.copies")), copies,
                new Label(t("print.startSlot")), startSlot, allPages,
                range, print, cancelPrint, status);
        box.getStyleClass().add("print-settings");
        box.setPrefWidth(270);
        return box;
    }

    private static void commitOnFocusLoss(Spinner<Integer> spinner) {
        spinner.focusedProperty().addListener((observable, wasFocused, isFocused) -> {
            if (!isFocused) {
                // A zero-step increment changes no value; it is used for the editor commit the
                // spinner performs before stepping.
                spinner.increment(0);
            }
        });
    }

    private HBox navigation() {
        HBox box = new HBox(12, previous, pageStatus, next);
        box.setAlignment(Pos.CENTER);
        box.setPadding(new Insets(10));
        return box;
    }

    private void reset() {
        // Non-sheet pages and a missing template use a single slot; sheet pages offer one slot per
        // label position.
        int slots = getTemplate() == null || getTemplate().page().mode() != PageMode.SHEET
                ? 1 : getTemplate().page().sheetLayout().labelsPerPage();
        // A new factory starts at slot 1, and max(1, slots) keeps the range valid if a layout
        // reports zero labels per page.
        startSlot.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(
                1, Math.max(1, slots), 1));
        // With one slot there is nothing to choose, so the spinner is disabled.
        startSlot.setDisable(slots <= 1);
        resetPreview();
    }

    private void resetPreview() {
        // Any re-plan returns to the first page because the old page count may no longer apply.
        pageIndex = 0;
        if (getTemplate() == null) {
            // Bumping the counter drops any preview still rendering for the previous template.
            generation.incrementAndGet();
            sheetPlan = null;
            pages = List.of();
            previewRecords = List.of();
            preview.setImage(null);
            status.setText(t("print.chooseTemplate"));
            updateNavigation();
            updatePrintAvailability();
            return;
        }
        // Blank manual inputs enable a labeled display preview; actual printing still
        // requires every field to contain data.
        previewRecords = getRecords().isEmpty() ? List.of(manualRecord(true)) : getRecords();
        try {
            // The plan needs the page definition, how many records to place and the zero-based
            // first slot.
            sheetPlan = planner.layout(getTemplate().page(), previewRecords.size(), startSlotIndex());
            pages = sheetPlan.pages(Function.identity());
        } catch (RuntimeException exception) {
            generation.incrementAndGet();
            sheetPlan = null;
            pages = List.of();
            preview.setImage(null);
            status.setText(t("print.planFailed", rootMessage(exception)));
            updateNavigation();
            updatePrintAvailability();
            return;
        }
        // At least 1 so the spinner range stays valid even when the plan has no pages.
        int pageMaximum = Math.max(1, pages.size());
        fromPage.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(
                1, pageMaximum, 1));
        toPage.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(
                1, pageMaximum, pageMaximum));
        updatePrintAvailability();
        renderPreview();
    }

    private void renderPreview() {
        // Navigation is refreshed first so an empty plan still shows 0 of 0 with both arrows
        // disabled.
        updateNavigation();
        if (pages.isEmpty()) {
            return;
        }
        // The request token, template, records, page and mode are all taken on the FX thread
        // before the worker starts.
        long request = generation.incrementAndGet();
        int requestedPage = pageIndex;
        LabelTemplate currentTemplate = getTemplate();
        List<Map<String, ?>> currentRecords = previewRecords;
        SheetPage page = pages.get(requestedPage);
        boolean manual = getRecords().isEmpty();
        status.setText(t("print.rendering"));
        Thread.ofVirtual().name("universal-label-preview").start(() -> {
            try {
                // Preview renders at 96 dpi with guide outlines around each label.
                BufferedImage image = renderPage(currentTemplate, currentRecords, page, 96, true);
                Platform.runLater(() -> {
                    // Only the newest request may touch the view; an older render that finishes
                    // late is discarded.
                    if (generation.get() == request) {
                        preview.setImage(SwingFXUtils.toFXImage(image, null));
                        status.setText(t(manual
                                ? "print.manualPreview" : "print.previewReady"));
                    }
                });
            } catch (Exception exception) {
                Platform.runLater(() -> {
                    if (generation.get() == request) {
                        preview.setImage(null);
                        status.setText(t("print.previewError", rootMessage(exception)));
                    }
                });
            }
        });
    }

    private BufferedImage renderPage(LabelTemplate currentTemplate,
                                     List<Map<String, ?>> currentRecords,
                                     SheetPage page,
                                     double dpi,
                                     boolean guides) throws Exception {
        // The image covers the full page size converted from millimetres; each side is at least
        // one pixel.
        int width = pixels(currentTemplate.page().pageSize().width(), dpi);
        int height = pixels(currentTemplate.page().pageSize().height(), dpi);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        try {
            graphics.setColor(Color.WHITE);
            graphics.fillRect(0, 0, width, height);
            // Nearest-neighbour interpolation keeps scaled barcode bars sharp instead of blurred.
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            for (LabelPlacement placement : page.placements()) {
                // Each placement renders its own record at the same dpi and is drawn at its page
                // position converted to pixels.
                BufferedImage label = renderer.render(new RenderRequest(currentTemplate,
                        currentRecords.get(placement.recordIndex()), dpi));
                int x = pixels(placement.bounds().x(), dpi);
                int y = pixels(placement.bounds().y(), dpi);
                graphics.drawImage(label, x, y, null);
                if (guides) {
                    // Semi-transparent blue outline, alpha 130 of 255, so guides do not hide label
                    // content.
                    graphics.setColor(new Color(37, 99, 235, 130));
                    graphics.setStroke(new BasicStroke(1));
                    // Width and height minus one keep the one-pixel outline inside the label: a
                    // 300x200 label is outlined from x to x+299.
                    graphics.drawRect(x, y, label.getWidth() - 1, label.getHeight() - 1);
                }
            }
        } finally {
            // Disposing in finally frees the graphics context even when a label render throws.
            graphics.dispose();
        }
        return image;
    }

    private void move(int delta) {
        int target = pageIndex + delta;
        // Out-of-range moves are ignored, so the arrows cannot step before the first or past the
        // last page.
        if (target >= 0 && target < pages.size()) {
            pageIndex = target;
            renderPreview();
        }
    }

    private void updateNavigation() {
        pageStatus.setText(pages.isEmpty()
                ? t("print.pageStatus", 0, 0)
                : t("print.pageStatus", pageIndex + 1, pages.size()));
        // Previous is disabled on the first page; next also when there are no pages.
        previous.setDisable(pageIndex <= 0);
        next.setDisable(pages.isEmpty() || pageIndex >= pages.size() - 1);
    }

    private void loadPrinters() {
        status.setText(t("print.discovering"));
        Thread.ofVirtual().name("universal-printer-discovery").start(() -> {
            // Discovery may be slow, so it runs on a virtual thread and only the names are passed
            // back.
            List<String> names = printerCatalog.discover().stream().map(PrinterDescriptor::name).toList();
            Platform.runLater(() -> {
                String selected = printers.getValue();
                printers.setItems(FXCollections.observableArrayList(names));
                // A previously chosen printer is kept if it is still present; otherwise the first
                // discovered one is selected.
                if (selected != null && names.contains(selected)) {
                    printers.setValue(selected);
                } else if (!names.isEmpty()) {
                    printers.getSelectionModel().selectFirst();
                }
                updatePrintAvailability();
                // The discovery result is shown only when no template is set, so a preview or plan
                // message is not overwritten.
                if (getTemplate() == null) {
                    status.setText(names.isEmpty()
                            ? t("print.noPrinters")
                            : t("print.printersFound", texts.countAfterPreposition(
                                    Counted.PRINTERS, names.size())));
                }
            });
        });
    }

    private void updatePrintAvailability() {
        // Any validation line, a running job, no printers, no template or no planned pages each
        // block printing.
        print.setDisable(printing.get() || !validation.getItems().isEmpty()
                || printers.getItems().isEmpty() || getTemplate() == null || pages.isEmpty());
    }

    private void print() {
        // Rechecks availability, since print() can be reached without the button, for example from
        // tests.
        if (print.isDisabled() || printers.getValue() == null) {
            return;
        }
        boolean manual = getRecords().isEmpty();
        // Blank fields are checked only in manual mode; data records are printed as given.
        List<String> blank = manual ? blankManualFields() : List.of();
        if (!blank.isEmpty()) {
            // Arabic output joins field names with an Arabic comma, other languages with a plain
            // comma.
            status.setText(t("print.blankFields", String.join(
                    texts.language() == UiLanguage.ARABIC ? "، " : ", ", blank)));
            // Focus moves to the first blank field in template order so the user can fill it
            // straight away.
            manualValues.get(blank.getFirst()).requestFocus();
            return;
        }
        List<Map<String, ?>> currentRecords = getRecords();
        // Manual printing uses the stripped typed values without the preview placeholders.
        List<Map<String, ?>> printRecords = manual ? List.of(manualRecord(false)) : currentRecords;
        boolean restrictRange = !allPages.isSelected();
        // A first and last page of 0 mark a request for all pages.
        int first = restrictRange ? fromPage.getValue() : 0;
        int last = restrictRange ? toPage.getValue() : 0;
        if (restrictRange && first > last) {
            status.setText(t("print.rangeInvalid"));
            return;
        }
        // Conversion to zero-based indices: pages 2 to 4 give indices 1 to 3, that is 3 pages per
        // copy.
        int firstIndex = restrictRange ? first - 1 : 0;
        int lastIndex = restrictRange ? last - 1 : pages.size() - 1;
        // The plan was built from previewRecords, which in manual mode is also one record, so this
        // count matches the printed labels.
        int labelsPerCopy = sheetPlan.placementCount(firstIndex, lastIndex);
        ButtonType ok = new ButtonType(t("dialog.ok"), ButtonBar.ButtonData.OK_DONE);
        ButtonType cancel = new ButtonType(t("dialog.cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);
        // The request captures template, records, printer, copies and slot now, so edits during
        // the dialog do not change the job.
        LabelPrintRequest request = new LabelPrintRequest(getTemplate(), printRecords,
                printers.getValue(), copies.getValue(), startSlotIndex(), first, last);
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION,
                confirmation(texts, printers.getValue(), labelsPerCopy,
                        lastIndex - firstIndex + 1, copies.getValue(), restrictRange ? first : 0,
                        restrictRange ? last : 0), ok, cancel);
        alert.setTitle(t("print.confirmTitle"));
        alert.setHeaderText(t("print.confirmHeader"));
        alert.getDialogPane().setNodeOrientation(texts.language().orientation());
        // Closing the dialog without a button counts as cancel.
        if (alert.showAndWait().orElse(cancel) != ok) {
            return;
        }
        // Submit only if the template and records did not change while the dialog was open.
        if (getTemplate() == request.template() && getRecords() == currentRecords) {
            submitPrint(request);
        }
    }
    void submitPrint(LabelPrintRequest request) {
        // Rechecked because a job or a new preflight may have started since print() ran.
        if (printing.get() || !validation.getItems().isEmpty()) {
            return;
        }
        // Apply the stored calibration offset for this printer and page size.
        PrintOffset offset = calibrations.load(request.printerName(), request.template().page().pageSize());
        // The offset is looked up per printer name and page size, and the job uses a copy of the
        // request that carries it.
        runPrintJob(request.withOffset(offset));
    }

    CalibrationDialog calibrationDialog() {
        String printer = printers.getValue();
        // Requires a template; the calibrate button's disable binding enforces this.
        PageDefinition page = getTemplate().page();
        CalibrationDialog dialog = new CalibrationDialog(texts, printer, page.pageSize(), calibrations);
        if (getScene() != null) {
            // Owning the dialog by the pane's window only when the pane is in a scene.
            dialog.initOwner(getScene().getWindow());
        }
        dialog.testSheet.disableProperty().bind(printing);
        dialog.testSheet.setOnAction(event -> {
            // The dialog mirrors the pane's status text so job progress and errors show there too.
            dialog.jobStatus.textProperty().bind(status.textProperty());
            // The test sheet goes straight to runPrintJob, without submitPrint's validation check
            // or the stored offset.
            runPrintJob(CalibrationSheet.request(printer, page, t("calibration.test")));
        });
        return dialog;
    }

    private void runPrintJob(LabelPrintRequest request) {
        // Only one job at a time; a second request while printing is dropped.
        if (printing.get()) {
            return;
        }
        printing.set(true);
        updatePrintAvailability();
        status.setText(t("print.sending"));
        // The printer's future may complete on any thread, so all UI updates are moved onto the FX
        // thread.
        labelPrinter.print(request).whenComplete((result, error) -> Platform.runLater(() -> {
            // The flag is cleared before availability is recomputed so the print button can enable
            // again.
            printing.set(false);
            updatePrintAvailability();
            if (error == null) {
                status.setText(t("print.done",
                        texts.count(Counted.LABELS, result.labelsPrinted()),
                        texts.countAfterPreposition(Counted.PAGES, result.pagesPrinted())));
            } else {
                // Failures are turned into a localized message instead of being rethrown.
                status.setText(describePrintError(error));
            }
        }));
    }

    private String describePrintError(Throwable throwable) {
        // Future wrappers are removed first so the printer's own exception type decides the
        // message.
        Throwable error = unwrap(throwable);
        if (error instanceof PrintCancelledException) {
            return t("print.cancelled", rootMessage(error));
        }
        if (error instanceof PrinterNotFoundException) {
            return t("print.printerMissing", rootMessage(error));
        }
        if (error instanceof PrintJobFailedException failed) {
            // A failed job reports how many of its pages were completed before the error.
            return t("print.failedAfter", failed.pagesCompleted(),
                    failed.totalPages(), rootMessage(error));
        }
        return t("print.failed", rootMessage(error));
    }

    private void rebuildManualFields() {
        // Typed text is kept by field name, so fields shared by the old and new template keep
        // their values.
        Map<String, String> typed = new LinkedHashMap<>();
        manualValues.forEach((name, field) -> typed.put(name, field.getText()));
        manualValues.clear();
        manualGrid.getChildren().clear();
        // Without a template there are no fields, which hides the manual section.
        List<String> names = getTemplate() == null ? List.of() : templateFields.scan(getTemplate());
        for (int row = 0; row < names.size(); row++) {
            String name = names.get(row);
            TextField field = new TextField(typed.getOrDefault(name, ""));
            field.setPromptText(name);
            field.setMaxWidth(Double.MAX_VALUE);
            // In manual mode every edit re-plans and re-renders the preview with the new values.
            field.textProperty().addListener((observable, oldValue, value) -> {
                if (getRecords().isEmpty()) {
                    resetPreview();
                }
            });
            manualValues.put(name, field);
            manualGrid.add(new Label(name), 0, row);
            manualGrid.add(field, 1, row);
        }
        updateManualVisibility();
    }

    private void updateManualVisibility() {
        boolean show = getRecords().isEmpty() && !manualValues.isEmpty();
        // Unmanaged as well as invisible, so the hidden section takes no layout space.
        manualBox.setVisible(show);
        manualBox.setManaged(show);
    }

    List<String> blankManualFields() {
        // Whitespace-only text counts as blank; results follow field order.
        return manualValues.entrySet().stream()
                .filter(entry -> entry.getValue().getText().isBlank())
                .map(Map.Entry::getKey)
                .toList();
    }

    Map<String, String> manualRecord(boolean forPreview) {
        Map<String, String> record = new LinkedHashMap<>();
        manualValues.forEach((name, field) -> {
            String value = field.getText().strip();
            // Blank values become "{{name}}" placeholders only for preview: an empty "sku" field
            // shows as {{sku}} but prints as an empty string.
            record.put(name, value.isEmpty() && forPreview ? "{{" + name + "}}" : value);
        });
        return record;
    }

    /** Converts the one-based start slot control into the zero-based print request slot. */
    int startSlotIndex() {
        // Slot 1 in the control becomes index 0 in layout and print requests.
        return startSlot.getValue() - 1;
    }

    /** Builds the confirmation text; a restricted page range is listed. */
    static String confirmation(UiTexts texts, String printer, int labelsPerCopy,
                               int pages, int copies, int firstPage, int lastPage) {
        // Totals are multiplied in long so large label counts times up to 999 copies cannot
        // overflow: 24 labels and 2 pages with 3 copies give 72 labels and 6 pages.
        StringBuilder text = new StringBuilder(texts.get("print.confirmTotal",
                texts.count(Counted.LABELS, (long) labelsPerCopy * copies),
                texts.countAfterPreposition(Counted.PAGES, (long) pages * copies)));
        // The per-copy breakdown is added only when more than one copy is printed.
        if (copies > 1) {
            text.append('\n').append(texts.get("print.confirmCopies",
                    texts.count(Counted.COPIES, copies), texts.count(Counted.LABELS, labelsPerCopy)));
        }
        // A first page of 0 means all pages, so no range line is added.
        if (firstPage > 0) {
            text.append('\n').append(texts.get("print.confirmRange", firstPage, lastPage));
        }
        // The printer line always comes last.
        return text.append('\n').append(texts.get("print.confirmPrinter", printer)).toString();
    }

    private static Throwable unwrap(Throwable throwable) {
        Throwable current = throwable;
        // Stops at the first throwable that is neither wrapper type or that has no cause.
        while ((current instanceof CompletionException
                || current instanceof ExecutionException)
                && current.getCause() != null) {
            current = current.getCause();
        }
        return current;
    }

    public UiLanguage language() {
        return texts.language();
    }

    final String t(String key, Object... arguments) {
        return texts.get(key, arguments);
    }

    private static int pixels(double mm, double dpi) {
        return Math.max(1, (int) Math.round(UnitConversions.mmToPixels(mm, dpi)));
    }

    private static String rootMessage(Throwable throwable) {
        Throwable current = throwable;
        // Follows causes to the deepest one; a null message falls back to the exception's simple
        // class name.
        while (current.getCause() != null) {
            current = current.getCause();
        }
        return current.getMessage() == null ? current.getClass().getSimpleName() : current.getMessage();
    }

    /** Saved print settings and manual values used to restore the pane. */
    public record Session(String printer, int copies, int startSlot, boolean allPages,
                          int fromPage, int toPage, int pageIndex, Map<String, String> manualValues) {
        /**
         * Map.copyOf makes the stored map unmodifiable and throws on a null map, key or value.
         */
        public Session {
            manualValues = Map.copyOf(manualValues);
        }
    }
}
