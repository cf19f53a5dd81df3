/*
 * Starts the JavaFX desktop app. On launch it restores the saved interface language and the last
 * design, then builds a workbench with a small overlay holding an update-check button and a
 * language picker. On exit it saves the design again. root() rebuilds the whole scene content and
 * replaces the workbench, picker and button fields each time it runs, so start() and
 * switchLanguage() set the language field first and only then call it. The release updater built
 * in start() supplies the version shown in the button tooltip and also runs the background checks.
 */
package com.caldarel.barcodelabel.app;

import atlantafx.base.theme.PrimerLight;

import com.hamza.updater.AppUpdater;
import com.hamza.updater.ReleaseSource;
import com.hamza.updater.fx.UpdatePrompt;
import com.caldarel.barcodelabel.batch.BarcodeValidationCache;
import com.caldarel.barcodelabel.fx.batch.BatchProductionWorkbench;
import com.caldarel.barcodelabel.fx.i18n.UiLanguage;
import com.caldarel.barcodelabel.fx.i18n.UiTexts;
import com.caldarel.barcodelabel.fx.workbench.CustomPaperStore;
import com.caldarel.barcodelabel.model.LabelTemplate;
import com.caldarel.barcodelabel.model.element.BarcodeElement;
import com.caldarel.barcodelabel.model.element.ElementFrame;
import com.caldarel.barcodelabel.model.element.ShapeElement;
import com.caldarel.barcodelabel.model.element.ShapeType;
import com.caldarel.barcodelabel.model.element.Symbology;
import com.caldarel.barcodelabel.model.element.TextAlignment;
import com.caldarel.barcodelabel.model.element.TextElement;
import com.caldarel.barcodelabel.model.geometry.RectMm;
import com.caldarel.barcodelabel.model.page.PageDefinition;
import com.caldarel.barcodelabel.workflow.paper.PaperPresetRegistry;

import java.util.List;
import java.util.Objects;
import java.util.prefs.Preferences;
import java.util.stream.IntStream;

import javafx.application.Application;
import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ListCell;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

public final class BarcodeLabelSuiteApp extends Application {
    /**
     * One cache instance lives for the whole run and is handed to every workbench root() builds,
     * so its contents survive a language switch.
     */
    private final BarcodeValidationCache barcodeCache = new BarcodeValidationCache();
    private final LanguageSetting languageSetting;
    private final CustomPaperStore paperSizes;
    private final LastDesign lastDesign;
    private Stage stage;
    private UiLanguage language;
    private UiTexts texts;
    /**
     * The built-in template for the current language; stop() and switchLanguage() compare against
     * it by reference to tell whether the user still has the untouched default.
     */
    private LabelTemplate startingTemplate;
    private BatchProductionWorkbench workbench;
    private ComboBox<UiLanguage> languagePicker;
    private Button checkUpdates;
    private AppUpdater updater;
    private UpdatePrompt updates;

    public BarcodeLabelSuiteApp() {
        this(LanguageSetting.preferences(), CustomPaperStore.preferences(
                Preferences.userNodeForPackage(BarcodeLabelSuiteApp.class).node("paperSizes")),
                LastDesign.userFile());
    }

    /**
     * Takes its storage as parameters, so other implementations such as LastDesign.inMemory() can
     * replace the preference- and file-backed ones that the public constructor passes.
     */
    BarcodeLabelSuiteApp(LanguageSetting languageSetting, CustomPaperStore paperSizes, LastDesign lastDesign) {
        this.languageSetting = languageSetting;
        this.paperSizes = paperSizes;
        this.lastDesign = lastDesign;
    }

    @Override
    public void start(Stage stage) {
        this.stage = stage;
        Application.setUserAgentStylesheet(new PrimerLight().getUserAgentStylesheet());
        language = languageSetting.load();
        startingTemplate = template(language);
        // The updater must exist before root() runs, because root() reads its current version for
        // the tooltip; the button's action reads the updates field only when clicked.
        updater = AppUpdater
                .builder("Barcode Label Suite")
                .source(ReleaseSource.github("MohamedSalah-13/barcode-label-suite")
                        .asset("*-setup.exe"))
                .build();
        updates = UpdatePrompt.create(updater, stage)
                .language(language.tag());
        // A missing or unreadable saved design yields empty, so the app opens on the built-in
        // template instead.
        LabelTemplate first = lastDesign.load().orElse(startingTemplate);
        stage.setScene(new Scene(root(first), 1480, 940));
        stage.setTitle("Barcode Label Suite");
        stage.getIcons().setAll(icons());
        stage.setMinWidth(1150);
        stage.setMinHeight(750);
        stage.show();
        // Automatic update checks only run when a version is known.
        if (updater.currentVersion().isPresent()) {
            updates.start();
        }
    }

    @Override
    public void stop() {
        // Both null checks cover a stop() that runs without a completed start().
        if (updates != null) {
            updates.stop();
        }
        if (workbench == null) {
            return;
        }
        // The untouched starting template is not remembered.
        LabelTemplate current = workbench.getTemplate();
        // Reference comparison: only the exact object held in startingTemplate is skipped, and any
        // other template instance is saved, even if its content is equal.
        if (current != startingTemplate) {
            lastDesign.save(current);
        }
    }

    static List<Image> icons() {
        // Sizes whose PNG resource is absent are dropped, so the list holds only the icons found
        // and may be empty.
        return IntStream.of(16, 24, 32, 48, 64, 128, 256)
                .mapToObj(size -> BarcodeLabelSuiteApp.class.getResource("icons/app-" + size + ".png"))
                .filter(Objects::nonNull)
                .map(url -> new Image(url.toExternalForm()))
                .toList();
    }

    UiLanguage language() {
        return language;
    }

    BatchProductionWorkbench workbench() {
        return workbench;
    }

    ComboBox<UiLanguage> languagePicker() {
        return languagePicker;
    }

    Button checkUpdatesButton() {
        return checkUpdates;
    }

    void switchLanguage(UiLanguage next) {
        // This check also ends the round trip from the listener: putting the picker back to the
        // current language fires switchLanguage again with next == language.
        if (next == null || next == language) {
            return;
        }
        // The picker's binding disables it while printing is in progress or a pane is working. A
        // value that still arrives is undone by setting the picker back, which re-enters this
        // method and returns at the check above.
        if (languagePicker.isDisabled()) {
            languagePicker.setValue(language);
            return;
        }
        // The session and template are read from the old workbench before root() replaces it, and
        // the session is restored onto the new one afterwards.
        BatchProductionWorkbench.Session session = workbench.snapshotSession();
        LabelTemplate current = workbench.getTemplate();
        language = next;
        languageSetting.save(next);
        updates.language(next.tag());
        // A still-untouched default is rebuilt in the new language, so its element names and price
        // text follow the switch. startingTemplate is updated too, so stop() still recognises it.
        if (current == startingTemplate) {
            current = startingTemplate = template(next);
        }
        // Only the root is swapped, so the same stage and scene stay in use.
        stage.getScene().setRoot(root(current));
        workbench.restoreSession(session);
    }

    private Parent root(LabelTemplate template) {
        // The texts and the orientation set below both come from the language field, so that field
        // must be current before each call.
        texts = UiTexts.load(BarcodeLabelSuiteApp.class, "messages", language);
        workbench = new BatchProductionWorkbench(template, language, barcodeCache);
        workbench.labelWorkbench().setCustomPaperStore(paperSizes);
        languagePicker = new ComboBox<>();
        languagePicker.getStyleClass().add("language-picker");
        // The picker is disabled while printing is in progress or while either pane reports work,
        // which is the state switchLanguage() checks before rebuilding.
        languagePicker.disableProperty().bind(workbench.labelWorkbench().printPane().printingProperty()
                .or(workbench.labelWorkbench().workingProperty())
                .or(workbench.batchPane().workingProperty()));
        languagePicker.getItems().setAll(UiLanguage.values());
        languagePicker.setValue(language);
        String languageLabel = texts.get("app.language");
        FontIcon languageIcon = new FontIcon(Feather.GLOBE);
        languageIcon.setIconSize(18);
        // Fixed left-to-right so the icon is not mirrored when the root takes a right-to-left
        // orientation.
        languageIcon.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
        // The button cell ignores the selected item and always shows the globe icon; the drop-down
        // list keeps its default cells.
        ListCell<UiLanguage> languageButtonCell = new ListCell<>() {
            @Override
            protected void updateItem(UiLanguage item, boolean empty) {
                super.updateItem(item, empty);
                setText(null);
                setGraphic(languageIcon);
            }
        };
        languageButtonCell.setAlignment(Pos.CENTER);
        languageButtonCell.setPadding(Insets.EMPTY);
        languagePicker.setButtonCell(languageButtonCell);
        languagePicker.setAccessibleText(languageLabel);
        languagePicker.setTooltip(new Tooltip(languageLabel));
        languagePicker.setPrefSize(36, 34);
        languagePicker.setMaxSize(
                Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        // Added after setValue(language), so the initial value does not trigger a switch.
        languagePicker.valueProperty().addListener((obs, oldValue, value) -> switchLanguage(value));
        String checkLabel = texts.get("app.updates.check");
        FontIcon updateIcon = new FontIcon(Feather.REFRESH_CW);
        updateIcon.setIconSize(18);
        updateIcon.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
        checkUpdates = new Button(checkLabel, updateIcon);
        checkUpdates.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        checkUpdates.setMinSize(36, 34);
        checkUpdates.setPrefSize(36, 34);
        checkUpdates.setAccessibleText(checkLabel);
        // The tooltip's second line shows the running version, or a development text when the
        // updater reports none.
        String versionInfo = updater.currentVersion()
                .map(version -> texts.get("app.updates.version", version))
                .orElse(texts.get("app.updates.dev"));
        checkUpdates.setTooltip(new Tooltip(checkLabel + "\n" + versionInfo));
        checkUpdates.setOnAction(event -> updates.checkNow());
        HBox tools = new HBox(6, checkUpdates, languagePicker);
        tools.setAlignment(Pos.CENTER);
        tools.setMaxSize(
                Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        StackPane root = new StackPane(workbench, tools);
        root.getStylesheets().add(
                BarcodeLabelSuiteApp.class.getResource("language-picker.css").toExternalForm());
        root.setNodeOrientation(language.orientation());
        StackPane.setAlignment(tools, Pos.TOP_RIGHT);
        StackPane.setMargin(tools, new Insets(3, 8, 0, 8));
        return root;
    }

    /**
     * Defaults to Arabic, the same fallback LanguageSetting.preferences() uses.
     */
    static LabelTemplate template() {
        return template(UiLanguage.ARABIC);
    }

    /**
     * Builds a fresh default label on a fixed paper preset, with element names in the given
     * language. orElseThrow fails with NoSuchElementException if the registry lacks that preset.
     * The name and barcode elements hold the {{product_name}} and {{sku}} placeholders rather than
     * fixed text.
     */
    static LabelTemplate template(UiLanguage language) {
        UiTexts texts = UiTexts.load(BarcodeLabelSuiteApp.class, "messages", language);
        PageDefinition page = new PaperPresetRegistry().find("a4-3x7-63.5x38.1").orElseThrow().page();
        ShapeElement border = new ShapeElement(
                ElementFrame.create(texts.get("element.border"), new RectMm(1, 1, 61.5, 36.1), 0),
                ShapeType.ROUNDED_RECTANGLE, "#CBD5E1", "transparent", 0.25);
        TextElement name = new TextElement(
                ElementFrame.create(texts.get("element.product"), new RectMm(4, 3, 55, 7), 1),
                "{{product_name}}", "Arial", 11, "#111827", true, false, TextAlignment.CENTER);
        BarcodeElement barcode = new BarcodeElement(
                ElementFrame.create(texts.get("element.barcode"), new RectMm(4, 11, 55.5, 19), 2),
                "{{sku}}", Symbology.CODE_128, 0.25, 2.5, true);
        TextElement price = new TextElement(
                ElementFrame.create(texts.get("element.price"), new RectMm(10, 31, 43.5, 5), 3),
                texts.get("template.price"), "Arial", 9, "#B91C1C", true, false, TextAlignment.CENTER);
        return LabelTemplate.create(texts.get("template.name"), page,
                List.of(border, name, barcode, price));
    }

    public static void main(String[] args) {
        // launch() blocks until the app exits, calling start() and later stop() on the JavaFX
        // application thread.
        launch(args);
    }
}
