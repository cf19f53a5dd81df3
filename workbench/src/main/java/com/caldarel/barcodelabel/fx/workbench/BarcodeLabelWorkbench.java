/*
 * Hosts the label designer, a CSV data grid and the print pane as three tabs, with a file and
 * paper toolbar above and a status bar below. The designer's template and the dataset property are
 * the shared state: listeners push each template change to the print pane and rebuild the grid on
 * each dataset change, and syncPrintPane also runs when the print tab opens. Template and CSV file
 * work goes through runIo, which runs it on a virtual thread and applies the result or an error on
 * the JavaFX thread. Paper choices merge registry presets with custom sizes kept in a replaceable
 * CustomPaperStore.
 */
package com.caldarel.barcodelabel.fx.workbench;

import com.caldarel.barcodelabel.batch.BarcodeValidationCache;
import com.caldarel.barcodelabel.data.TemplateJsonService;
import com.caldarel.barcodelabel.fx.designer.VisualLabelDesigner;
import com.caldarel.barcodelabel.fx.i18n.Counted;
import com.caldarel.barcodelabel.fx.i18n.UiLanguage;
import com.caldarel.barcodelabel.fx.i18n.UiTexts;
import com.caldarel.barcodelabel.model.LabelTemplate;
import com.caldarel.barcodelabel.model.page.PageDefinition;
import com.caldarel.barcodelabel.model.page.SheetLayout;
import com.caldarel.barcodelabel.workflow.csv.CsvDataset;
import com.caldarel.barcodelabel.workflow.csv.CsvImportService;
import com.caldarel.barcodelabel.workflow.paper.PaperPreset;
import com.caldarel.barcodelabel.workflow.paper.PaperPresetRegistry;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Separator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.util.StringConverter;

import org.kordamp.ikonli.feather.Feather;

/**
 * The embeddable design-data-print workspace. The visual designer, CSV data
 * grid, paper presets, saved templates and the print pane all live in this
 * one control, with a single currently-edited template and dataset.
 */
public final class BarcodeLabelWorkbench extends BorderPane {
    private final UiTexts texts;
    private final VisualLabelDesigner designer;
    private final UniversalPrintPane printPane;
    private final TemplateJsonService documents = new TemplateJsonService();
    private final CsvImportService csv = new CsvImportService();
    private final PaperPresetRegistry paperPresets = new PaperPresetRegistry();
    /**
     * Null until a template is opened or saved; while null, a plain save asks for a target file.
     */
    private final ObjectProperty<Path> currentTemplateFile = new SimpleObjectProperty<>(this, "currentTemplateFile");
    /**
     * Null means no data; every set reaches updateDataset through the listener added in the
     * constructor.
     */
    private final ObjectProperty<CsvDataset> dataset = new SimpleObjectProperty<>(this, "dataset");
    private final TableView<Map<String, String>> dataTable = new TableView<>();
    private final Label dataSummary = new Label();
    private final Label status = new Label();
    private final ProgressIndicator busy = new ProgressIndicator();
    private final TabPane tabs = new TabPane();
    private final ComboBox<PaperPreset> presetBox = new ComboBox<>();
    private final Button deletePaper;
    /**
     * In-memory until setCustomPaperStore replaces it; savedPapers mirrors what was last loaded
     * from or saved to it as an unmodifiable list.
     */
    private CustomPaperStore customPapers = CustomPaperStore.inMemory();
    private List<PaperPreset> savedPapers = List.of();
    private final Button openButton;
    private final Button saveButton;
    private final Button saveAsButton;
    private final Button importButton;
    /**
     * True between the start of a runIo call and the handling of its result on the JavaFX thread.
     */
    private final ReadOnlyBooleanWrapper working = new ReadOnlyBooleanWrapper();
    /** Built-ins only: custom sizes must not masquerade as named presets. */
    private static final PaperPresetRegistry BUILT_IN_PRESETS = new PaperPresetRegistry();

    /** Captures restorable workbench state. */
    public Session snapshotSession() {
        // Only the file path is captured, not the template body; the print pane contributes its
        // own nested snapshot.
        return new Session(getDataset(), getCurrentTemplateFile(), tabs.getSelectionModel().getSelectedIndex(),
                presetBox.getValue(), printPane.snapshotSession());
    }

    /** Reapplies workbench and print state. Unsaved template body is supplied by the caller. */
    public void restoreSession(Session session) {
        // Setting the dataset first fires updateDataset, which rebuilds the grid and pushes
        // records to the print pane before the print pane's own state is reapplied last.
        setDataset(session.dataset());
        currentTemplateFile.set(session.templateFile());
        presetBox.setValue(session.selectedPaper());
        tabs.getSelectionModel().select(session.selectedTab());
        printPane.restoreSession(session.print());
    }

    /** Whether a workbench file operation is in progress. */
    public ReadOnlyBooleanProperty workingProperty() {
        return working.getReadOnlyProperty();
    }

    /** Restorable workbench state. */
    public record Session(CsvDataset dataset, Path templateFile, int selectedTab, PaperPreset selectedPaper,
                          UniversalPrintPane.Session print) {
    }

    private Button iconButton(Feather glyph, String key) {
        return IconButtons.create(glyph, t(key));
    }

    public BarcodeLabelWorkbench(LabelTemplate initialTemplate) {
        this(initialTemplate, UiLanguage.ARABIC);
    }

    public BarcodeLabelWorkbench(LabelTemplate initialTemplate, UiLanguage language) {
        // A new validation cache is created here; the three-argument constructor lets a caller
        // pass an existing one instead.
        this(initialTemplate, language, new BarcodeValidationCache());
    }

    public BarcodeLabelWorkbench(LabelTemplate initialTemplate, UiLanguage language,
                                 BarcodeValidationCache barcodeCache) {
        // Must run before any button is built, since iconButton and t both read texts.
        texts = UiTexts.load(BarcodeLabelWorkbench.class, "messages", language);
        designer = new VisualLabelDesigner(initialTemplate, language);
        printPane = new UniversalPrintPane(language, barcodeCache);
        setNodeOrientation(language.orientation());
        openButton = iconButton(Feather.FOLDER, "workbench.open");
        saveButton = iconButton(Feather.SAVE, "workbench.save");
        saveAsButton = iconButton(Feather.COPY, "workbench.saveAs");
        importButton = iconButton(Feather.UPLOAD, "workbench.importCsv");
        deletePaper = iconButton(Feather.TRASH_2, "workbench.deletePaper");
        dataSummary.setText(t("workbench.noData"));
        status.setText(t("workbench.ready"));
        getStyleClass().add("barcode-label-workbench");
        // toolbar() calls refreshPresets, so until setCustomPaperStore is called the box lists
        // only registry presets, because savedPapers starts empty.
        setTop(toolbar()); setCenter(contentTabs()); setBottom(statusBar());
        // Listeners fire only on later changes, so the initial template and the empty dataset are
        // pushed once by syncPrintPane below.
        dataset.addListener((obs, oldValue, value) -> updateDataset(value));
        designer.templateProperty().addListener((obs, oldValue, value) -> printPane.setTemplate(value));
        syncPrintPane(); loadStylesheet();
    }

    public UiLanguage language() { return texts.language(); }
    public LabelTemplate getTemplate() { return designer.getTemplate(); }
    public void setTemplate(LabelTemplate template) {
        // The template must be non-null, because its name is read for the status text.
        designer.setTemplate(template);
        status.setText(t("workbench.templateLoaded", template.name()));
    }
    public ReadOnlyObjectProperty<LabelTemplate> templateProperty() { return designer.templateProperty(); }
    public CsvDataset getDataset() { return dataset.get(); }
    public void setDataset(CsvDataset value) { dataset.set(value); }
    public ObjectProperty<CsvDataset> datasetProperty() { return dataset; }
    public Path getCurrentTemplateFile() { return currentTemplateFile.get(); }
    public ReadOnlyObjectProperty<Path> currentTemplateFileProperty() { return currentTemplateFile; }

    public VisualLabelDesigner designer() { return designer; }
    public UniversalPrintPane printPane() { return printPane; }
    public PaperPresetRegistry paperPresets() { return paperPresets; }

    /** Replaces the custom paper store and reloads its sizes. */
    public void setCustomPaperStore(CustomPaperStore store) {
        // A null store is rejected before any state changes. The current selection survives the
        // reload only if a preset with the same id is still present.
        customPapers = Objects.requireNonNull(store, "store");
        savedPapers = List.copyOf(store.load());
        refreshPresets(presetBox.getValue());
    }

    /** Current custom paper sizes. */
    public List<PaperPreset> savedPaperSizes() { return savedPapers; }

    private HBox toolbar() {
        refreshPresets(null);
        // The delete button is enabled only while a custom size is selected; null and built-ins
        // keep it disabled.
        presetBox.valueProperty().addListener((obs, oldValue, value) ->
                deletePaper.setDisable(!CustomPaperDialog.isCustom(value)));
        // The box starts empty and the listener has not fired yet, so the button's initial state
        // is set here.
        deletePaper.setDisable(true);
        deletePaper.setOnAction(event -> deletePaper());
        presetBox.setConverter(new StringConverter<>() {
            @Override public String toString(PaperPreset preset) {
                return preset == null ? "" : presetName(preset);
            }
            // The box is not made editable here, so typed text is never parsed back into a preset.
            @Override public PaperPreset fromString(String text) { return null; }
        });
        presetBox.setPromptText(t("workbench.paperPrompt"));
        presetBox.setPrefWidth(290);
        Button applyPreset = iconButton(Feather.CHECK_SQUARE, "workbench.applyPaper");
        Button customPaper = iconButton(Feather.SLIDERS, "workbench.customPaper");
        openButton.setOnAction(event -> chooseOpen());
        saveButton.setOnAction(event -> save(false));
        saveAsButton.setOnAction(event -> save(true));
        importButton.setOnAction(event -> chooseCsv());
        applyPreset.setOnAction(event -> applyPreset());
        customPaper.setOnAction(event -> customPaper());
        HBox bar = new HBox(8, openButton, saveButton, saveAsButton, new Separator(), presetBox,
                applyPreset, customPaper, deletePaper, new Separator(), importButton);
        bar.setAlignment(Pos.CENTER_LEFT); bar.setPadding(new Insets(10));
        bar.getStyleClass().add("workbench-toolbar");
        return bar;
    }

    private TabPane contentTabs() {
        // Tab order fixes the indices: design 0, data 1, print 2; importCsv and session restore
        // select by these numbers.
        Tab design = tab(t("workbench.designTab"), designer);
        VBox dataPane = new VBox(8, dataSummary, dataTable); dataPane.setPadding(new Insets(12));
        VBox.setVgrow(dataTable, Priority.ALWAYS);
        Tab data = tab(t("workbench.dataTab"), dataPane);
        Tab print = tab(t("workbench.printTab"), printPane);
        // Push editor changes to the print pane whenever its tab is opened.
        print.setOnSelectionChanged(event -> {
            if (print.isSelected()) {
                syncPrintPane();
            }
        });
        tabs.getTabs().setAll(design, data, print); return tabs;
    }

    private HBox statusBar() {
        // Unmanaged while hidden, so the spinner takes no space in the bar until a file operation
        // starts.
        busy.setMaxSize(18, 18); busy.setVisible(false); busy.setManaged(false);
        HBox bar = new HBox(8, busy, status); bar.setAlignment(Pos.CENTER_LEFT);
        bar.setPadding(new Insets(7, 12, 7, 12)); bar.getStyleClass().add("status-bar");
        return bar;
    }

    private void chooseOpen() {
        FileChooser chooser = templateChooser(t("workbench.openTitle"));
        // With no scene the dialog has no owner window.
        File selected = chooser.showOpenDialog(getScene() == null ? null : getScene().getWindow());
        if (selected != null) open(selected.toPath());
    }
    void open(Path file) {
        // Setting the designer template also reaches the print pane through the template listener;
        // the path is recorded only after a successful read.
        runIo(t("workbench.opening"), () -> documents.read(file), template -> {
            designer.setTemplate(template); currentTemplateFile.set(file);
            status.setText(t("workbench.opened", file.getFileName()));
        });
    }
    private void save(boolean forceChoose) {
        // Save As always opens the chooser; a plain save does so only when no file is known yet.
        Path target = forceChoose ? null : getCurrentTemplateFile();
        if (target == null) {
            FileChooser chooser = templateChooser(t("workbench.saveTitle"));
            // Example: a template named Box 1/2 is suggested as Box 1-2.label.json.
            chooser.setInitialFileName(safeFileName(getTemplate().name()) + ".label.json");
            File selected = chooser.showSaveDialog(getScene() == null ? null : getScene().getWindow());
            // Cancelling the dialog leaves the current file and status untouched.
            if (selected == null) return; target = selected.toPath();
        }
        saveTo(target);
    }
    void saveTo(Path target) {
        // The template reference is read on the JavaFX thread before the background write, so
        // edits made while saving are not part of that write.
        LabelTemplate snapshot = getTemplate();
        runIo(t("workbench.saving"), () -> { documents.write(target, snapshot); return target; }, path -> {
            // The current file changes only after the write succeeds, so a failed Save As keeps
            // the previous target.
            currentTemplateFile.set(path); status.setText(t("workbench.saved", path.getFileName()));
        });
    }

    private void chooseCsv() {
        FileChooser chooser = new FileChooser(); chooser.setTitle(t("workbench.csvTitle"));
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV / TSV", "*.csv", "*.tsv", "*.txt"));
        File selected = chooser.showOpenDialog(getScene() == null ? null : getScene().getWindow());
        if (selected != null) importCsv(selected.toPath());
    }
    void importCsv(Path file) {
        runIo(t("workbench.reading"), () -> csv.read(file), value -> {
            // Index 1 is the Data tab, so a successful import shows the new grid; the status text
            // uses the plural-aware record count.
            dataset.set(value); tabs.getSelectionModel().select(1);
            status.setText(t("workbench.imported", texts.count(Counted.RECORDS, value.rows().size()), file.getFileName()));
        });
    }

    private void applyPreset() {
        PaperPreset selected = presetBox.getValue();
        // With nothing selected only the status line changes; the template is left as is.
        if (selected == null) { status.setText(t("workbench.choosePaperFirst")); return; }
        // withPage swaps the page definition, and the designer listener forwards the new template
        // to the print pane.
        designer.setTemplate(getTemplate().withPage(selected.page()));
        status.setText(t("workbench.paperApplied", presetName(selected)));
    }

    private void customPaper() {
        // The dialog is prefilled only for a selected custom size; for a built-in or empty
        // selection it gets null.
        PaperPreset selected = CustomPaperDialog.isCustom(presetBox.getValue()) ? presetBox.getValue() : null;
        new CustomPaperDialog(texts, selected).showAndWait().ifPresent(this::saveCustomPaper);
    }

    /** Persists one named size, marks it selected, and applies it immediately. */
    void saveCustomPaper(PaperPreset preset) {
        List<PaperPreset> next = new ArrayList<>(savedPapers);
        // An id already saved is replaced in place, keeping its position; a new id is appended at
        // the end.
        int existing = indexOf(next, preset.id());
        if (existing >= 0) next.set(existing, preset); else next.add(preset);
        // Stored before the refresh, because refreshPresets rebuilds the list from savedPapers.
        storePapers(next);
        // Selects the saved preset by id in the rebuilt list, then applies its page to the
        // template.
        refreshPresets(preset);
        designer.setTemplate(getTemplate().withPage(preset.page()));
        status.setText(t("workbench.customSaved", preset.displayName()));
    }

    /** Removes the selected custom size; built-ins cannot be deleted. */
    void deletePaper() {
        PaperPreset selected = presetBox.getValue();
        // Covers both a null selection and a built-in preset, matching the disabled state of the
        // button.
        if (!CustomPaperDialog.isCustom(selected)) return;
        List<PaperPreset> next = new ArrayList<>(savedPapers);
        next.remove(indexOf(next, selected.id()));
        storePapers(next);
        // The selection is cleared, which disables the delete button through its value listener.
        refreshPresets(null);
        status.setText(t("workbench.paperDeleted", selected.displayName()));
    }

    private void storePapers(List<PaperPreset> next) {
        // savedPapers is replaced before the store is written; savedPaperSizes hands out this same
        // unmodifiable list.
        savedPapers = List.copyOf(next);
        customPapers.save(savedPapers);
    }

    private void refreshPresets(PaperPreset selected) {
        // Registry presets come first and custom sizes after them, which is also the display
        // order.
        List<PaperPreset> all = new ArrayList<>(paperPresets.all());
        all.addAll(savedPapers);
        presetBox.setItems(FXCollections.observableArrayList(all));
        // Re-resolve by id so the selection is the instance held in the new list.
        presetBox.setValue(selected == null ? null : all.stream()
                .filter(p -> p.id().equals(selected.id())).findFirst().orElse(null));
    }

    /**
     * Linear search by id; returns -1 when no preset has that id.
     */
    private static int indexOf(List<PaperPreset> presets, String id) {
        for (int i = 0; i < presets.size(); i++) {
            if (presets.get(i).id().equals(id)) {
                return i;
            }
        }
        return -1;
    }
    private void updateDataset(CsvDataset value) {
        // Columns are rebuilt from scratch for every dataset, since headers differ between files.
        dataTable.getColumns().clear();
        if (value == null) {
            dataTable.getItems().clear(); dataSummary.setText(t("workbench.noData")); syncPrintPane(); return;
        }
        for (String header : value.headers()) {
            TableColumn<Map<String, String>, String> column = new TableColumn<>(header);
            // Each column captures its own header; rows lacking that key show an empty cell.
            column.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getOrDefault(header, "")));
            column.setPrefWidth(150); dataTable.getColumns().add(column);
        }
        dataTable.setItems(FXCollections.observableArrayList(value.rows()));
        dataSummary.setText(t("workbench.dataSummary", texts.count(Counted.RECORDS, value.rows().size()), texts.count(Counted.COLUMNS, value.headers().size())));
        syncPrintPane();
    }
    /**
     * A null dataset sends two empty lists, so the print pane never receives null records.
     */
    private void syncPrintPane() {
        // Always push the current template and records.
        printPane.setTemplate(designer.getTemplate());
        CsvDataset data = getDataset();
        // Print records and source rows are taken from the same dataset and passed in one call.
        printPane.setRecords(data == null ? List.of() : data.printRecords(),
                data == null ? List.of() : data.sourceRows());
    }

    @FunctionalInterface private interface IoSupplier<T> { T get() throws IOException; }
    /**
     * Starts the busy state on the calling thread, runs action off the JavaFX thread, then ends
     * the busy state and calls success or shows the error back on the JavaFX thread.
     */
    private <T> void runIo(String message, IoSupplier<T> action, Consumer<T> success) {
        setBusy(true, message);
        CompletableFuture<T> future = new CompletableFuture<>();
        Thread.ofVirtual().name("barcode-label-file-io").start(() -> {
            // Catching Throwable makes the future always complete, so the busy state is always
            // cleared and the buttons are re-enabled.
            try { future.complete(action.get()); } catch (Throwable error) { future.completeExceptionally(error); }
        });
        // whenComplete may run on the worker thread, so every UI update is moved to the JavaFX
        // thread with runLater.
        future.whenComplete((value, error) -> Platform.runLater(() -> {
            setBusy(false, null);
            if (error == null) success.accept(value);
            else showError(t("workbench.failed"), rootMessage(error));
        }));
    }
    private void setBusy(boolean value, String message) {
        working.set(value);
        // Only the file buttons are disabled; paper controls stay usable while a file operation
        // runs.
        busy.setVisible(value); busy.setManaged(value); openButton.setDisable(value);
        saveButton.setDisable(value); saveAsButton.setDisable(value); importButton.setDisable(value);
        // A null message keeps the busy text, which the success or error handler then replaces.
        if (message != null) status.setText(message);
    }
    private void showError(String title, String message) {
        // show() does not block, so the status line keeps the error after the alert is dismissed.
        status.setText(title + ": " + message);
        Alert alert = new Alert(Alert.AlertType.ERROR, message, new ButtonType(t("dialog.ok"), ButtonBar.ButtonData.OK_DONE));
        alert.setTitle(t("workbench.errorTitle")); alert.setHeaderText(title);
        alert.getDialogPane().setNodeOrientation(texts.language().orientation()); alert.show();
    }
    private FileChooser templateChooser(String title) {
        FileChooser chooser = new FileChooser(); chooser.setTitle(title);
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(t("workbench.templateFilter"), "*.json", "*.label.json"));
        return chooser;
    }
    /** Localised labels for built-ins, saved names for user-defined presets. */
    String presetName(PaperPreset preset) {
        // A preset counts as built-in only when the registry has its id and an equal preset; any
        // other preset shows its saved display name.
        if (!BUILT_IN_PRESETS.find(preset.id()).map(preset::equals).orElse(false)) {
            return preset.displayName();
        }
        PageDefinition page = preset.page();
        if (page.sheetLayout() != null) {
            SheetLayout layout = page.sheetLayout();
            // Example: a 3 by 8 sheet of 70 by 37 mm labels passes 3, 8, "70" and "37" to the
            // sheet message.
            return t("paper.sheet", layout.columns(), layout.rows(),
                    mm(layout.labelSize().width()), mm(layout.labelSize().height()));
        }
        // Presets without a sheet layout are named by their page size.
        return t("paper.roll", mm(page.pageSize().width()), mm(page.pageSize().height()));
    }

    private static String mm(double value) {
        // Drops trailing zeros without scientific notation: 70.0 becomes "70" and 62.50 becomes
        // "62.5".
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }
    private String t(String key, Object... arguments) { return texts.get(key, arguments); }
    private static Tab tab(String title, Node content) {
        Tab tab = new Tab(title, content); tab.setClosable(false); return tab;
    }
    private static String safeFileName(String name) {
        // Replaces each of \ / : * ? " < > | with a hyphen; a name that is blank after trimming
        // falls back to label-template.
        String cleaned = name.replaceAll("[\\\\/:*?\"<>|]", "-").trim(); return cleaned.isEmpty() ? "label-template" : cleaned;
    }
    private static String rootMessage(Throwable throwable) {
        // Walks to the innermost cause and falls back to its simple class name when that cause has
        // no message.
        Throwable current = throwable; while (current.getCause() != null) current = current.getCause();
        return current.getMessage() == null ? current.getClass().getSimpleName() : current.getMessage();
    }
    private void loadStylesheet() {
        URL resource = BarcodeLabelWorkbench.class.getResource("barcode-label-workbench.css");
        // A missing stylesheet is skipped, leaving the control unstyled without an error.
        if (resource != null) getStylesheets().add(resource.toExternalForm());
    }
}
