/*
 * Lets the user load a CSV file, see its first rows, pick a column for each field found in the
 * current label template, and hand that mapping to a preparation service that validates rows and
 * counts labels. Changing the template or dataset property triggers a rebuild that resets the
 * preview, the pickers and the result. The rebuild then fills the pickers from a loaded profile,
 * the previous choices or an automatic match. Any later edit to a picker or spinner clears the
 * result unless the rebuilding flag is set. File reads, profile saves and loads, and preparation
 * run on virtual threads through runIo, and their outcomes are applied back on the FX thread.
 * Sessions capture and restore this state without touching the file again.
 */
package com.caldarel.barcodelabel.fx.batch;

import com.caldarel.barcodelabel.batch.BarcodeValidationCache;
import com.caldarel.barcodelabel.batch.BatchPreparationResult;
import com.caldarel.barcodelabel.batch.BatchPreparationService;
import com.caldarel.barcodelabel.batch.ColumnMapping;
import com.caldarel.barcodelabel.batch.MappingProfileStore;
import com.caldarel.barcodelabel.batch.TemplateFields;
import com.caldarel.barcodelabel.fx.i18n.UiLanguage;
import com.caldarel.barcodelabel.model.LabelTemplate;
import com.caldarel.barcodelabel.model.element.BarcodeElement;
import com.caldarel.barcodelabel.workflow.csv.CsvDataset;
import com.caldarel.barcodelabel.workflow.csv.CsvImportService;

import java.io.File;
import java.net.URL;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/** Starts from CSV, previews columns, maps all required template fields and prepares validated rows. */
public final class BatchDataMappingPane extends BorderPane {
    /**
     * noQuantity is the localized first entry of the quantity picker, meaning no quantity column;
     * currentMapping turns it into null, and restore and rebuild turn null back into it.
     */
    private final BatchTexts texts; private final IssuePreview issuePreview; private final String noQuantity;
    private final ObjectProperty<LabelTemplate> template = new SimpleObjectProperty<>(this, "template");
    private final ObjectProperty<CsvDataset> dataset = new SimpleObjectProperty<>(this, "dataset");
    /**
     * Null whenever nothing is prepared, or the last result was cleared by an edit, a rebuild or a
     * load.
     */
    private final ReadOnlyObjectWrapper<BatchPreparationResult> result = new ReadOnlyObjectWrapper<>(this, "result");
    private final TemplateFields templateFields = new TemplateFields(); private final BatchPreparationService preparation;
    private final CsvImportService csv = new CsvImportService(); private final MappingProfileStore profiles = new MappingProfileStore();
    private final GridPane mappings = new GridPane(); private final TableView<Map<String, String>> preview = new TableView<>();
    /**
     * Insertion order follows the template's field scan, so currentMapping lists fields in the
     * same order as the grid rows.
     */
    private final LinkedHashMap<String, ComboBox<String>> fieldBoxes = new LinkedHashMap<>();
    private final ComboBox<String> quantityColumn = new ComboBox<>(); private final Spinner<Integer> defaultCopies = new Spinner<>(1, 999, 1);
    private final Spinner<Integer> maxCopiesPerRowField = new Spinner<>(1, 100_000, 999);
    private final Spinner<Integer> maxTotalLabelsField = new Spinner<>(1, 5_000_000, 100_000);
    private final ListView<String> issues = new ListView<>(); private final Label fileSummary = new Label(), resultSummary = new Label();
    private final ProgressIndicator busy = new ProgressIndicator(); private final Button prepareButton;
    /**
     * pendingDatasetName is set just before setDataset so the dataset listener can move it into
     * datasetName. mappedDataset and mappedFields record which dataset and field list the current
     * pickers were built for, and templateChanged compares against them. loadedProfile is consumed
     * by the next successful rebuild.
     */
    private ColumnMapping loadedProfile; private String pendingDatasetName, datasetName; private CsvDataset mappedDataset;
    /**
     * rebuilding suppresses mappingEdited while code, rather than the user, sets picker and
     * spinner values; summaryKey is the text key now shown in the summary and is stored in
     * snapshots.
     */
    private List<String> mappedFields = List.of(); private boolean rebuilding; private String summaryKey = "batch.notPrepared";
    /**
     * runningTasks counts background tasks that have started but not yet reported back on the FX
     * thread.
     */
    private boolean suggestedMapping; private int runningTasks;
    private final ReadOnlyBooleanWrapper working =
            new ReadOnlyBooleanWrapper();
    /**
     * The preview height is 36 + rows × 30 + 2, so a full 8-row preview is 278 pixels and an empty
     * dataset still reserves one row, giving 68.
     */
    private static final int PREVIEW_ROWS = 8;
    private static final double PREVIEW_ROW_HEIGHT = 30;
    private static final double PREVIEW_HEADER_HEIGHT = 36;

    /** Captures the current dataset, mapping and preparation state. */
    public Session snapshotSession() {
        return new Session(getDataset(), datasetName, currentMapping(), loadedProfile, getResult(), summaryKey,
                suggestedMapping);
    }

    /** Restores a previously loaded working set without reparsing the CSV file. */
    public void restoreSession(Session session) {
        // Set before setDataset because the dataset listener copies this name into datasetName
        // when the dataset actually changes.
        pendingDatasetName = session.datasetName();
        // A different dataset fires the listener, which rebuilds the pickers with automatic or
        // profile choices; the values below then overwrite those choices.
        setDataset(session.dataset());
        // Without this flag, each value set below would call mappingEdited and replace the
        // restored summary with the mapping-changed text.
        rebuilding = true;
        try {
            var mapping = session.mapping();
            // Only pickers that exist for the current template are set, so session fields the
            // template lacks are ignored, and template fields absent from the session end up
            // empty.
            fieldBoxes.forEach((field, box) -> box.setValue(mapping.fields().get(field)));
            quantityColumn.setValue(mapping.quantityColumn() == null ? noQuantity : mapping.quantityColumn());
            defaultCopies.getValueFactory().setValue(mapping.defaultCopies());
            maxCopiesPerRowField.getValueFactory().setValue(mapping.maxCopiesPerRow());
            maxTotalLabelsField.getValueFactory().setValue(mapping.maxTotalLabels());
            // Restored after the rebuild so that the rebuild does not consume it and the next
            // rebuild still uses it.
            loadedProfile = session.loadedProfile();
            // clearResult resets suggestedMapping to false, which is why the flag is restored on
            // the next line.
            clearResult(session.summaryKey());
            suggestedMapping = session.suggestedMapping();
            if (suggestedMapping && getDataset() != null) showSuggestedMapping();
            // Applied last so that a stored ready or error summary replaces the suggestion text
            // set just above.
            if (session.result() != null) applyPreparationResult(session.result(), mapping);
        } finally { rebuilding = false; }
    }

    /** True while a background file or preparation task is running. */
    public ReadOnlyBooleanProperty workingProperty() {
        return working.getReadOnlyProperty();
    }

    public BatchDataMappingPane() { this(UiLanguage.ARABIC); }
    /** Creates the mapping screen with labels in the given language. */
    public BatchDataMappingPane(UiLanguage language) { this(language, new BarcodeValidationCache()); }
    public BatchDataMappingPane(UiLanguage language, BarcodeValidationCache cache) {
        preparation = new BatchPreparationService(cache); texts = new BatchTexts(language); issuePreview = new IssuePreview(texts);
        noQuantity = t("batch.noQuantity"); fileSummary.setText(t("batch.chooseFile")); resultSummary.setText(t("batch.notPrepared"));
        prepareButton = iconButton(Feather.CHECK_CIRCLE, "batch.prepare"); getStyleClass().add("batch-data-mapping-pane"); setTop(header()); setCenter(content()); setBottom(actions());
        // The template listener passes the old template so barcode elements can be compared. A
        // dataset set directly through setDataset finds no pending name, so the summary shows the
        // generic dataset name.
        template.addListener((obs, old, value) -> templateChanged(old)); dataset.addListener((obs, old, value) -> { datasetName = pendingDatasetName; pendingDatasetName = null; rebuildMappings(false); });
        loadStylesheet();
    }

    public UiLanguage language() { return texts.language(); }

    public LabelTemplate getTemplate() { return template.get(); }
    public void setTemplate(LabelTemplate value) { template.set(value); }
    public ObjectProperty<LabelTemplate> templateProperty() { return template; }
    public CsvDataset getDataset() { return dataset.get(); }
    public void setDataset(CsvDataset value) { dataset.set(value); }
    public ObjectProperty<CsvDataset> datasetProperty() { return dataset; }
    public BatchPreparationResult getResult() { return result.get(); }
    public ReadOnlyObjectProperty<BatchPreparationResult> resultProperty() { return result.getReadOnlyProperty(); }

    private VBox header() {
        Label title = new Label(t("batch.title")); title.getStyleClass().add("batch-title"); Button importCsv = iconButton(Feather.UPLOAD, "batch.importCsv");
        importCsv.getStyleClass().add("primary-button"); Button saveProfile = iconButton(Feather.SAVE, "batch.saveMapping");
        Button loadProfile = iconButton(Feather.FOLDER, "batch.openMapping");
        importCsv.setOnAction(event -> importCsv()); saveProfile.setOnAction(event -> saveProfile()); loadProfile.setOnAction(event -> loadProfile());
        // Hidden and unmanaged, the progress indicator takes no toolbar space until setBusy shows
        // it.
        busy.setPrefSize(18, 18); busy.setMaxSize(18, 18); busy.setVisible(false); busy.setManaged(false);
        HBox toolbar = new HBox(8, importCsv, saveProfile, loadProfile, busy); toolbar.setAlignment(Pos.CENTER_LEFT);
        VBox box = new VBox(7, title, fileSummary, toolbar); box.setPadding(new Insets(14)); return box;
    }

    /**
     * The button shows only its icon, so the text is kept as the tooltip and the accessible text.
     * The icon is pinned left-to-right so glyphs are not mirrored when the pane runs in a
     * right-to-left language.
     */
    private Button iconButton(Feather glyph, String key) {
        String label = t(key); FontIcon icon = new FontIcon(glyph); icon.setIconSize(18);
        icon.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
        Button button = new Button(label, icon); button.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        button.setMinSize(36, 34); button.setPrefSize(36, 34); button.setTooltip(new Tooltip(label));
        button.setAccessibleText(label); return button;
    }

    private SplitPane content() {
        mappings.setHgap(12); mappings.setVgap(9); mappings.setPadding(new Insets(12)); ScrollPane mappingScroll = new ScrollPane(mappings); mappingScroll.setFitToWidth(true);
        preview.setPlaceholder(new Label(t("batch.previewPlaceholder"))); preview.setFixedCellSize(PREVIEW_ROW_HEIGHT);
        preview.setPrefHeight(160);
        VBox mappingSide = new VBox(8, new Label(t("batch.previewTitle", PREVIEW_ROWS)), preview, mappingScroll); mappingSide.setPadding(new Insets(12));
        VBox.setVgrow(mappingScroll, Priority.ALWAYS);
        // Clearing the selection reports index -1, which previewIssue treats as a request to clear
        // the issue preview.
        issues.setPlaceholder(new Label(t("batch.noErrors"))); issues.getSelectionModel().selectedIndexProperty().addListener((obs, old, selected) -> previewIssue(selected.intValue()));
        VBox validation = new VBox(8, new Label(t("batch.validationTitle")), resultSummary, issues, issuePreview);
        validation.setPadding(new Insets(12)); VBox.setVgrow(issues, Priority.ALWAYS);
        SplitPane split = new SplitPane(mappingSide, validation); split.setDividerPositions(.60); return split;
    }

    private HBox actions() {
        // Editable spinners need commitOnFocusLoss, otherwise a number typed without pressing
        // Enter may never reach the value the mapping reads.
        defaultCopies.setEditable(true); commitOnFocusLoss(defaultCopies); quantityColumn.setPrefWidth(240);
        maxCopiesPerRowField.setEditable(true); commitOnFocusLoss(maxCopiesPerRowField); maxCopiesPerRowField.setPrefWidth(90);
        maxTotalLabelsField.setEditable(true); commitOnFocusLoss(maxTotalLabelsField); maxTotalLabelsField.setPrefWidth(110);
        prepareButton.getStyleClass().add("primary-button"); prepareButton.setOnAction(event -> prepare());
        // Every mapping control reports edits the same way, so any change invalidates a prepared
        // result.
        quantityColumn.valueProperty().addListener((obs, old, value) -> mappingEdited()); defaultCopies.valueProperty().addListener((obs, old, value) -> mappingEdited());
        maxCopiesPerRowField.valueProperty().addListener((obs, old, value) -> mappingEdited());
        maxTotalLabelsField.valueProperty().addListener((obs, old, value) -> mappingEdited());
        HBox box = new HBox(10, new Label(t("batch.quantityColumn")), quantityColumn, new Label(t("batch.defaultCopies")), defaultCopies, new Label(t("batch.maxPerRow")), maxCopiesPerRowField, new Label(t("batch.maxTotal")), maxTotalLabelsField, prepareButton); box.setPadding(new Insets(12)); box.setAlignment(Pos.CENTER_LEFT); return box;
    }

    private void templateChanged(LabelTemplate previous) {
        // This branch runs when the same dataset is loaded and the template still yields exactly
        // the same field list, so the pickers stay as they are. If the visible barcode elements
        // are also equal, the result stays valid and only the issue preview is refreshed;
        // otherwise the result is cleared.
        if (getTemplate() != null && getDataset() != null && getDataset() == mappedDataset && templateFields.scan(getTemplate()).equals(mappedFields)) {
            if (previous != null && barcodes(previous).equals(barcodes(getTemplate()))) previewIssue(issues.getSelectionModel().getSelectedIndex());
            else clearResult("batch.notPrepared"); return;
        }
        // Choices are kept only for the dataset the pickers were built from. For example, adding a
        // {{sku}} field to the template keeps the existing columns, and sku gets its automatic
        // match or stays empty.
        rebuildMappings(getDataset() != null && getDataset() == mappedDataset);
    }

    /**
     * Only visible barcode elements count; the two lists are compared with equals in element
     * order.
     */
    private static List<BarcodeElement> barcodes(LabelTemplate template) {
        return template.elements().stream().filter(BarcodeElement.class::isInstance).map(BarcodeElement.class::cast)
                .filter(b -> b.frame().visible()).toList();
    }

    private void rebuildMappings(boolean keepChoices) {
        // The previous mapping is read before the pickers are cleared, because after clearing
        // there would be nothing left to read.
        ColumnMapping previous = keepChoices && !fieldBoxes.isEmpty() ? currentMapping() : null; rebuilding = true;
        try {
        rebuildPreview(); mappings.getChildren().clear(); fieldBoxes.clear(); clearResult("batch.notPrepared");
        mappedDataset = null; mappedFields = List.of();
        // This early return leaves mappedDataset null, so the next template change always triggers
        // a full rebuild; the finally block still resets the rebuilding flag.
        if (getTemplate() == null || getDataset() == null) { mappings.add(new Label(t("batch.needTemplateAndCsv")), 0, 0); prepareButton.setDisable(true); return; }
        List<String> fields = templateFields.scan(getTemplate()); ColumnMapping automatic = ColumnMapping.automatic(fields, getDataset().headers());
        // A loaded profile wins over the previous choices, which win over the automatic match.
        ColumnMapping chosen = loadedProfile != null ? loadedProfile : previous != null ? previous : automatic;
        mappings.add(new Label(t("batch.fieldHeader")), 0, 0); mappings.add(new Label(t("batch.columnHeader")), 1, 0);
        for (int index = 0; index < fields.size(); index++) {
            String field = fields.get(index); ComboBox<String> box = new ComboBox<>(FXCollections.observableArrayList(getDataset().headers()));
            // A field the chosen mapping lacks falls back to its automatic column; if there is
            // none, the picker stays empty and shows its prompt.
            String column = chosen.fields().getOrDefault(field, automatic.fields().get(field));
            box.setPromptText(t("batch.chooseColumn")); box.setMaxWidth(Double.MAX_VALUE); box.setValue(column);
            box.valueProperty().addListener((obs, old, value) -> mappingEdited());
            // Rows are offset by one because row 0 holds the column headers.
            mappings.add(new Label("{{" + field + "}}"), 0, index + 1); mappings.add(box, 1, index + 1); GridPane.setHgrow(box, Priority.ALWAYS); fieldBoxes.put(field, box);
        }
        // The quantity items are rebuilt from scratch with the no-quantity entry first, so columns
        // from an earlier file do not remain.
        quantityColumn.setItems(FXCollections.observableArrayList()); quantityColumn.getItems().add(noQuantity); quantityColumn.getItems().addAll(getDataset().headers());
        quantityColumn.setValue(chosen.quantityColumn() == null ? noQuantity : chosen.quantityColumn());
        defaultCopies.getValueFactory().setValue(chosen.defaultCopies()); maxCopiesPerRowField.getValueFactory().setValue(chosen.maxCopiesPerRow());
        maxTotalLabelsField.getValueFactory().setValue(chosen.maxTotalLabels());
        // The profile is cleared only here, after a successful build; an early return above leaves
        // it pending for the next rebuild.
        loadedProfile = null; mappedDataset = getDataset(); mappedFields = fields;
        long suggested = fields.stream().filter(automatic.fields()::containsKey).count();
        // The identity check is true only when neither a profile nor the previous choices were
        // used. For example, 3 of 5 fields matched shows a suggestion summary of 3 of 5.
        if (chosen == automatic && suggested > 0) { suggestedMapping = true; showSuggestedMapping(); }
        // Keeps the prepare button disabled if a background task is still running when the rebuild
        // finishes.
        prepareButton.setDisable(working.get());
        fileSummary.setText(texts.fileSummary(datasetName == null ? t("batch.datasetName") : datasetName,
                                                   getDataset().rows().size(), getDataset().headers().size(), fields.size()));
        } finally { rebuilding = false; }
    }

    private void mappingEdited() { if (!rebuilding) clearResult("batch.mappingChanged"); }
    private void showSuggestedMapping() {
        // This recomputes the automatic mapping, so callers must make sure that both the template
        // and the dataset are set.
        List<String> fields = templateFields.scan(getTemplate()); int suggested = ColumnMapping.automatic(fields, getDataset().headers()).fields().size();
        resultSummary.setText(texts.suggested(suggested, fields.size()));
    }

    private void previewIssue(int index) {
        BatchPreparationResult prepared = getResult();
        // Only an index inside the current result's issue list is previewed; any other index, or
        // no result, clears the preview.
        if (prepared != null && index >= 0 && index < prepared.issues().size())
            issuePreview.show(prepared.issues().get(index), getDataset(), currentMapping(), getTemplate());
        else issuePreview.clear();
    }

    private void clearResult(String key) {
        // Resetting the result also drops the suggestion flag and the ok or error styling, so the
        // summary shows only the localized text for the key.
        issuePreview.clear(); summaryKey = key; suggestedMapping = false; result.set(null); issues.getItems().clear(); resultSummary.setText(t(key));
        resultSummary.getStyleClass().removeAll("result-ok", "result-error");
    }

    private void rebuildPreview() {
        preview.getColumns().clear(); preview.getItems().clear(); CsvDataset current = getDataset(); if (current == null) return;
        for (String header : current.headers()) {
            TableColumn<Map<String, String>, String> column = new TableColumn<>(header);
            // Rows that lack a header key show an empty cell instead of failing.
            column.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getOrDefault(header, "")));
            preview.getColumns().add(column); }
        preview.getItems().addAll(current.rows().stream().limit(PREVIEW_ROWS).toList());
        preview.setPrefHeight(PREVIEW_HEADER_HEIGHT
                + (Math.max(1, preview.getItems().size()) * PREVIEW_ROW_HEIGHT) + 2);
    }

    /**
     * Empty pickers are left out of the field map, so preparation sees those fields as unmapped.
     */
    private ColumnMapping currentMapping() {
        LinkedHashMap<String,String> values = new LinkedHashMap<>(); fieldBoxes.forEach((field, box) -> { if (box.getValue() != null) values.put(field, box.getValue()); });
        String quantity = noQuantity.equals(quantityColumn.getValue()) ? null : quantityColumn.getValue();
        return new ColumnMapping(values, quantity, defaultCopies.getValue(), maxCopiesPerRowField.getValue(), maxTotalLabelsField.getValue());
    }

    private void prepare() {
        // The template, dataset and mapping are captured on the FX thread before the background
        // work starts, because the controls must not be read from the worker.
        LabelTemplate currentTemplate = getTemplate(); CsvDataset currentDataset = getDataset();
        ColumnMapping mapping = currentMapping();
        runIo(t("batch.preparing"), () -> preparation.prepare(currentTemplate, currentDataset, mapping), prepared -> {
            // The result is dropped if the template or dataset object has changed, or if the
            // mapping is no longer equal, while the preparation ran. Otherwise a stale result
            // would be shown against different inputs.
            if (getTemplate() == currentTemplate && getDataset() == currentDataset && currentMapping().equals(mapping))
                applyPreparationResult(prepared, mapping);
        });
    }

    private void applyPreparationResult(BatchPreparationResult prepared, ColumnMapping mapping) {
        // The selection is cleared before the new result is set, so the selection listener cannot
        // preview an index from the old issue list.
        issues.getSelectionModel().clearSelection(); issuePreview.clear(); result.set(prepared);
        issues.setItems(FXCollections.observableArrayList(prepared.issues().stream()
                .map(issue -> texts.describe(issue, mapping)).toList()));
        resultSummary.setText(prepared.ready() ? texts.ready(prepared.sourceRows(), prepared.labelCount()) : t("batch.hasErrors"));
        // Both style classes are removed before one is added, so the summary never carries both.
        resultSummary.getStyleClass().removeAll("result-ok", "result-error");
        resultSummary.getStyleClass().add(prepared.ready() ? "result-ok" : "result-error");
    }

    private void importCsv() {
        FileChooser chooser = new FileChooser(); chooser.setTitle(t("batch.importTitle"));
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV / TSV", "*.csv", "*.tsv", "*.txt"));
        File file = chooser.showOpenDialog(getScene() == null ? null : getScene().getWindow());
        // Confirmation is asked only when pickers already exist, because replacing the file resets
        // them.
        if (file == null) return; if (!fieldBoxes.isEmpty() && !confirm(t("batch.replaceConfirm"))) return;
        importCsv(file.toPath());
    }

    /**
     * The file name is stored right before setDataset so the dataset listener picks it up; a
     * failed read leaves the dataset unchanged and shows an error dialog instead.
     */
    public void importCsv(Path file) { runIo(t("batch.importing"), () -> csv.read(file), value -> { pendingDatasetName = file.getFileName().toString(); setDataset(value); }); }
    private boolean confirm(String message) {
        ButtonType yes = new ButtonType(t("dialog.yes"), ButtonBar.ButtonData.YES);
        ButtonType no = new ButtonType(t("dialog.no"), ButtonBar.ButtonData.NO);
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, message, yes, no);
        alert.setTitle(t("batch.confirmTitle")); alert.setHeaderText(null); alert.getDialogPane().setNodeOrientation(texts.language().orientation());
        if (getScene() != null && getScene().getWindow() != null) alert.initOwner(getScene().getWindow());
        // Closing the dialog without choosing counts as no, so only an explicit yes returns true.
        return alert.showAndWait().orElse(no) == yes;
    }
    private void saveProfile() {
        // Saving needs a dataset and built pickers, because the profile is taken from their
        // current values.
        if (getDataset() == null || fieldBoxes.isEmpty()) return; FileChooser chooser = profileChooser(t("batch.saveMappingTitle")); chooser.setInitialFileName("csv-mapping.properties");
        File file = chooser.showSaveDialog(getScene() == null ? null : getScene().getWindow()); if (file == null) return;
        // The mapping is captured on the FX thread; on success only the summary changes, and the
        // prepared result is kept.
        ColumnMapping mapping = currentMapping(); runIo(t("batch.savingMapping"), () -> { profiles.save(file.toPath(), mapping); return mapping; },
                value -> { summaryKey = "batch.mappingSaved"; suggestedMapping = false; resultSummary.setText(t(summaryKey)); });
    }
    private void loadProfile() {
        FileChooser chooser = profileChooser(t("batch.openMappingTitle"));
        File file = chooser.showOpenDialog(getScene() == null ? null : getScene().getWindow()); if (file == null) return;
        // The loaded profile is consumed by the rebuild that follows. The final clearResult
        // replaces any suggestion text with the loaded message and resets the suggestion flag.
        runIo(t("batch.openingMapping"), () -> profiles.load(file.toPath()), value -> { loadedProfile = value; rebuildMappings(false); clearResult("batch.mappingLoaded"); });
    }

    /**
     * Each call starts its own virtual thread. Any throwable, including errors, completes the
     * future exceptionally instead of being lost on the worker. Both outcomes are posted to the FX
     * thread, where the busy count is lowered before the success callback or the error dialog
     * runs.
     */
    private <T> void runIo(String operation, IoSupplier<T> supplier, Consumer<T> success) {
        setBusy(true); CompletableFuture<T> future = new CompletableFuture<>();
        Thread.ofVirtual().name("batch-data-file-io").start(() -> {
            try { future.complete(supplier.get()); } catch (Throwable error) { future.completeExceptionally(error); }
        });
        future.whenComplete((value, error) -> Platform.runLater(() -> { setBusy(false); if (error == null) success.accept(value); else showError(operation, rootMessage(error)); }));
    }

    private void setBusy(boolean value) {
        // Tasks may overlap, so the pane stays busy until the last running one has finished.
        runningTasks += value ? 1 : -1; boolean anyRunning = runningTasks > 0;
        // This feeds workingProperty, so outside code can see the same busy state as the
        // indicator.
        working.set(anyRunning);
        // The prepare button also stays disabled while no template or dataset is loaded.
        busy.setVisible(anyRunning); busy.setManaged(anyRunning); prepareButton.setDisable(anyRunning || getTemplate() == null || getDataset() == null);
    }

    private void showError(String operation, String message) {
        // The alert uses show rather than showAndWait, so it does not block the FX thread callback
        // that reported the failure.
        Alert alert = new Alert(Alert.AlertType.ERROR, operation + ": " + message, new ButtonType(t("dialog.ok"), ButtonBar.ButtonData.OK_DONE));
        alert.setTitle(t("batch.errorTitle")); alert.getDialogPane().setNodeOrientation(texts.language().orientation());
        if (getScene() != null && getScene().getWindow() != null) alert.initOwner(getScene().getWindow());
        alert.show();
    }

    private static void commitOnFocusLoss(Spinner<Integer> spinner) {
        spinner.focusedProperty().addListener((obs, wasFocused, isFocused) -> {
            // Stepping by zero leaves the value unchanged but makes the spinner take in the typed
            // editor text, so a typed number is kept when focus moves away.
            if (!isFocused) spinner.increment(0);
        });
    }

    private FileChooser profileChooser(String title) {
        FileChooser chooser = new FileChooser(); chooser.setTitle(title);
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(t("batch.mappingFilter"), "*.properties")); return chooser;
    }
    private String t(String key, Object... arguments) { return texts.get(key, arguments); }
    /**
     * The message comes from the deepest cause in the chain; when that cause has no message, its
     * simple class name is shown instead, for example IOException.
     */
    private static String rootMessage(Throwable throwable) { Throwable current = throwable; while (current.getCause() != null) current = current.getCause(); return current.getMessage() == null ? current.getClass().getSimpleName() : current.getMessage(); }
    /**
     * Unlike Supplier, this interface allows file reads and writes to throw checked exceptions,
     * which runIo then passes to its error path.
     */
    @FunctionalInterface private interface IoSupplier<T> { T get() throws Exception; }
    /**
     * A missing stylesheet is skipped quietly, and the pane falls back to default styling.
     */
    private void loadStylesheet() { URL resource = BatchDataMappingPane.class.getResource("batch-data-mapping.css"); if (resource != null) getStylesheets().add(resource.toExternalForm()); }

    /** Snapshot of the dataset, mapping and preparation state of the pane. */
    public record Session(CsvDataset dataset, String datasetName, ColumnMapping mapping,
                          ColumnMapping loadedProfile,
                          BatchPreparationResult result, String summaryKey, boolean suggestedMapping) { }
}
