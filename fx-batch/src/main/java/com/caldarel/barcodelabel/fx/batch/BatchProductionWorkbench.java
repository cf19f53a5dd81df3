/*
 * Combines a label designer tab and a batch data mapping tab into one production view, and both
 * share one barcode validation cache. Listeners connect them. Designer template edits are pushed
 * into the batch pane. A ready preparation result is converted into a dataset and handed to the
 * designer as its print source. Every change to the staged dataset or the result recomputes the
 * print gate. Session snapshots capture both panes, the selected tab, and whether the designer
 * still prints the prepared batch.
 */
package com.caldarel.barcodelabel.fx.batch;

import com.caldarel.barcodelabel.batch.BarcodeValidationCache;
import com.caldarel.barcodelabel.batch.BatchPreparationResult;
import com.caldarel.barcodelabel.fx.i18n.UiLanguage;
import com.caldarel.barcodelabel.fx.i18n.UiTexts;
import com.caldarel.barcodelabel.fx.workbench.BarcodeLabelWorkbench;
import com.caldarel.barcodelabel.model.LabelTemplate;
import com.caldarel.barcodelabel.workflow.csv.CsvDataset;
import com.caldarel.barcodelabel.workflow.data.RepeatedList;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.BorderPane;

/**
 * Complete production surface: design and print the label on the first
 * page, validate the full production dataset separately.
 */
public final class BatchProductionWorkbench extends BorderPane {

    private final BarcodeLabelWorkbench labelWorkbench;
    private final BatchDataMappingPane batchPane;
    private final TabPane tabs = new TabPane();
    /**
     * The dataset last built from a ready result and given to the designer; it is compared by
     * identity to tell whether the designer still prints it.
     */
    private CsvDataset preparedData;

    public BatchProductionWorkbench(LabelTemplate template) {
        // Without an explicit language the view opens in Arabic.
        this(template, UiLanguage.ARABIC);
    }

    public BatchProductionWorkbench(LabelTemplate template, UiLanguage language) {
        // A fresh validation cache is created here and shared by both panes below.
        this(template, language, new BarcodeValidationCache());
    }

    public BatchProductionWorkbench(LabelTemplate template, UiLanguage language,
                                    BarcodeValidationCache barcodeValidationCache) {
        UiTexts texts = UiTexts.load(BatchProductionWorkbench.class, "messages", language);
        labelWorkbench = new BarcodeLabelWorkbench(template, language, barcodeValidationCache);
        batchPane = new BatchDataMappingPane(language, barcodeValidationCache);
        setNodeOrientation(language.orientation());

        Tab production = tab(texts.get("production.designTab"), labelWorkbench);
        Tab batch = tab(texts.get("production.batchTab"), batchPane);

        // Keep the batch template synchronized with designer edits.
        batchPane.setTemplate(template);
        // Every later template replaced in the designer is forwarded, so batch validation always
        // runs against the designer's current template.
        labelWorkbench.templateProperty().addListener((obs, old, current) ->
                batchPane.setTemplate(current));

        // A newly staged dataset re-evaluates whether printing is allowed.
        batchPane.datasetProperty().addListener((obs, old, current) -> updatePrintGate());

        // Only a successful production preparation supplies the print source;
        // otherwise a previously prepared dataset is withdrawn from the designer.
        batchPane.resultProperty().addListener((obs, oldValue, value) -> {
            if (value != null && value.ready()) {
                preparedData = asDataset(value);
                labelWorkbench.setDataset(preparedData);
            } else if (preparedData != null && labelWorkbench.getDataset() == preparedData) {
                labelWorkbench.setDataset(null);
                preparedData = null;
            }
            // Runs on every result change, ready or not, so the print gate never lags behind the
            // result.
            updatePrintGate();
        });

        tabs.getTabs().setAll(production, batch);
        setCenter(tabs);
    }

    public UiLanguage language() {
        return batchPane.language();
    }

    public Session snapshotSession() {
        // The flag is true only when the designer still holds the identical prepared instance,
        // because object identity cannot be stored in a snapshot.
        return new Session(batchPane.snapshotSession(),
                labelWorkbench.snapshotSession(),
                preparedData != null && labelWorkbench.getDataset() == preparedData,
                tabs.getSelectionModel().getSelectedIndex());
    }

    public void restoreSession(Session session) {
        batchPane.restoreSession(session.batch());
        labelWorkbench.restoreSession(session.label());
        // Re-links the prepared dataset to whatever the restored designer now holds, which
        // reverses the identity test made in snapshotSession.
        preparedData = session.printingPreparedBatch() ? labelWorkbench.getDataset() : null;
        tabs.getSelectionModel().select(session.selectedTab());
        updatePrintGate();
    }

    /*
     * While a batch dataset is loaded, printing requires a ready preparation
     * result with at least one label.
     */
    private void updatePrintGate() {
        BatchPreparationResult result = batchPane.getResult();
        // Example: a dataset is loaded and the result is ready but has a labelCount of 0, so
        // validation is required and printing stays blocked. With no dataset loaded, the flag is
        // false whatever the result is.
        labelWorkbench.printPane().setBatchValidationRequired(
                batchPane.getDataset() != null
                        && (result == null || !result.ready()
                        || result.labelCount() == 0));
    }

    public BarcodeLabelWorkbench labelWorkbench() {
        return labelWorkbench;
    }

    public BatchDataMappingPane batchPane() {
        return batchPane;
    }

    public LabelTemplate getTemplate() {
        return labelWorkbench.getTemplate();
    }

    /**
     * Builds a string-valued dataset from map-valued printable records.
     * Headers are the union of all record keys in first-seen order; missing
     * or null values become empty strings.
     */
    static CsvDataset asDataset(List<Map<String, ?>> records) {
        return asDataset(records, List.of());
    }

    static CsvDataset asDataset(BatchPreparationResult result) {
        return asDataset(result.printRecords(), result.printSourceRows());
    }

    private static CsvDataset asDataset(List<Map<String, ?>> records,
                                        List<Integer> sourceRows) {
        // For a RepeatedList, headers are gathered from its values() instead of walking every
        // entry of the full list.
        List<Map<String, ?>> logical = records instanceof RepeatedList<Map<String, ?>> repeated
                ? repeated.values()
                : records;
        LinkedHashSet<String> headerSet = new LinkedHashSet<>();
        logical.forEach(record -> headerSet.addAll(record.keySet()));
        // Headers keep first-seen order, so records with keys {a,b} then {b,c} give the headers
        // [a,b,c].
        List<String> headers = List.copyOf(headerSet);
        // Every row gets every header. With the headers above, the second record becomes a="" plus
        // its own b and c, stringified with String.valueOf.
        List<Map<String, String>> rows = RepeatedList.mapCopy(records, record -> {
            Map<String, String> row = new LinkedHashMap<>();
            headers.forEach(header -> {
                Object raw = record.get(header);
                row.put(header, raw == null ? "" : String.valueOf(raw));
            });
            return row;
        });
        // Uses a comma separator. The list-only overload passes no source rows.
        return new CsvDataset(headers, rows, ',', sourceRows);
    }

    private static Tab tab(String title, Node content) {
        Tab tab = new Tab(title, content);
        // Both tabs are fixed parts of the view, so the user cannot close them.
        tab.setClosable(false);
        return tab;
    }

    public record Session(BatchDataMappingPane.Session batch,
                          BarcodeLabelWorkbench.Session label,
                          boolean printingPreparedBatch,
                          int selectedTab) {
    }
}
