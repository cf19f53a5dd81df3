/*
 * Runs the suite application on a live JavaFX toolkit, covering four behaviours: the startup
 * language and layout direction, language switches that keep the session, the update check against
 * a local feed, and saving the last design. Each test builds the app through start, which creates
 * it with an in-memory language setting, an in-memory custom paper store and a given LastDesign,
 * then shows it on a new Stage. Every check that touches controls runs inside fx so it happens on
 * the JavaFX thread. Most tests hide their window when done, so later starts begin from a fresh
 * Stage.
 */
package com.caldarel.barcodelabel.app;

import com.caldarel.barcodelabel.fx.i18n.UiLanguage;
import com.caldarel.barcodelabel.fx.workbench.CustomPaperStore;
import com.caldarel.barcodelabel.model.LabelTemplate;
import com.caldarel.barcodelabel.workflow.csv.CsvDataset;
import com.caldarel.barcodelabel.workflow.paper.PaperPresetRegistry;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.geometry.NodeOrientation;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BarcodeLabelSuiteAppTest {

    static {
        // Platform.startup boots the toolkit and must run before any Stage is made or any runLater
        // is queued; a second call throws, which is why it sits in a static block that runs once
        // per class.
        Platform.startup(() -> { });
        // Without this, hiding the last window would shut the toolkit down, and later runLater
        // tasks would never run, so fx would time out.
        Platform.setImplicitExit(false);
    }

    /**
     * JUnit gives each test a fresh temporary directory; here it holds the design file used by the
     * save-on-stop test.
     */
    @TempDir
    Path folder;

    /** The saved language, kept in memory. */
    private static final class Setting implements LanguageSetting {
        /**
         * Null means nothing was saved, and load then answers ARABIC, which models a first run;
         * save writes here so tests can read the field directly.
         */
        UiLanguage saved;

        Setting(UiLanguage saved) {
            this.saved = saved;
        }

        @Override
        public UiLanguage load() {
            return saved == null ? UiLanguage.ARABIC : saved;
        }

        @Override
        public void save(UiLanguage language) {
            saved = language;
        }
    }

    /**
     * Queues the work on the JavaFX thread and blocks the test thread for up to 30 seconds; an
     * exception inside the work comes back wrapped in ExecutionException, and a hang ends in
     * TimeoutException, either of which fails the test.
     */
    private static <T> T fx(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        Platform.runLater(task);
        return task.get(30, TimeUnit.SECONDS);
    }

    /**
     * The Stage and the app both have to be built on the JavaFX thread, so construction and start
     * run together inside one fx call.
     */
    private static BarcodeLabelSuiteApp start(LanguageSetting setting, LastDesign lastDesign) throws Exception {
        return fx(() -> {
            var app = new BarcodeLabelSuiteApp(setting, CustomPaperStore.inMemory(), lastDesign);
            app.start(new Stage());
            return app;
        });
    }

    /**
     * Frame names in element order identify which design is loaded without comparing whole
     * templates.
     */
    private static List<String> names(LabelTemplate template) {
        return template.elements().stream().map(element -> element.frame().name()).toList();
    }

    @Test
    void startsInTheSavedLanguageWithStartingOrRememberedDesign() throws Exception {
        // With nothing saved, the app starts in ARABIC, is laid out right to left, and loads the
        // starting design with its four frames named in that language.
        var app = start(new Setting(null), LastDesign.inMemory());
        fx(() -> {
            assertEquals(UiLanguage.ARABIC, app.language());
            assertEquals(NodeOrientation.RIGHT_TO_LEFT, app.workbench().getScene().getRoot().getNodeOrientation());
            assertEquals(List.of("\u0627\u0644\u0625\u0637\u0627\u0631", "\u0627\u0633\u0645 \u0627\u0644\u0645\u0646\u062a\u062c",
                    "\u0627\u0644\u0628\u0627\u0631\u0643\u0648\u062f", "\u0627\u0644\u0633\u0639\u0631"), names(app.workbench().getTemplate()));
            // The starting design uses exactly the page of the registry preset with this id.
            assertEquals(new PaperPresetRegistry().find("a4-3x7-63.5x38.1").orElseThrow().page(),
                    app.workbench().getTemplate().page());
            app.workbench().getScene().getWindow().hide();
            return null;
        });

        // A remembered design with no elements must win over the starting design, and a saved
        // ENGLISH must turn the layout left to right.
        LastDesign remembered = LastDesign.inMemory();
        LabelTemplate design = BarcodeLabelSuiteApp.template(UiLanguage.ENGLISH).withElements(List.of());
        remembered.save(design);
        var english = start(new Setting(UiLanguage.ENGLISH), remembered);
        fx(() -> {
            assertEquals(design, english.workbench().getTemplate());
            assertEquals(NodeOrientation.LEFT_TO_RIGHT, english.workbench().getScene().getRoot().getNodeOrientation());
            english.workbench().getScene().getWindow().hide();
            return null;
        });
    }

    @Test
    void switchingLanguageKeepsTheSessionAndIsRemembered() throws Exception {
        var setting = new Setting(null);
        var untouched = start(setting, LastDesign.inMemory());
        fx(() -> {
            // Setting the picker's value alone triggers the switch: the frame names turn English,
            // the choice is saved to the setting, and the update button text is translated.
            untouched.languagePicker().setValue(UiLanguage.ENGLISH);
            assertEquals(List.of("Border", "Product name", "Barcode", "Price"), names(untouched.workbench().getTemplate()));
            assertEquals(UiLanguage.ENGLISH, setting.saved);
            assertEquals("Check for updates", untouched.checkUpdatesButton().getText());
            untouched.workbench().getScene().getWindow().hide();
            return null;
        });

        var app = start(new Setting(null), LastDesign.inMemory());
        fx(() -> {
            var before = app.workbench();
            // Keeping only the first two elements makes the edited design distinguishable from the
            // starting one.
            LabelTemplate edited = before.getTemplate().withElements(before.getTemplate().elements().subList(0, 2));
            before.labelWorkbench().setTemplate(edited);
            var data = new CsvDataset(List.of("product_name", "sku", "price"),
                    List.of(Map.of("product_name", "Milk", "sku", "123", "price", "5")), ',', List.of());
            before.labelWorkbench().setDataset(data);
            // The switch builds a new workbench, but assertSame checks that the very same template
            // and dataset instances are carried over, not just equal copies.
            app.switchLanguage(UiLanguage.ENGLISH);
            assertNotSame(before, app.workbench());
            assertEquals(UiLanguage.ENGLISH, app.workbench().language());
            assertSame(edited, app.workbench().getTemplate());
            assertSame(data, app.workbench().labelWorkbench().getDataset());
            app.workbench().getScene().getWindow().hide();
            return null;
        });
    }

    @Test
    void updateButtonReportsNewerVersionFromTheFeed() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress when the
        // property is set.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The feed lists a notes file before the installer, and the expected message quotes the
        // .exe URL, so the app has to choose the installer asset rather than the first one.
        byte[] body = """
                {"tag_name":"v2.0.0","assets":[{"name":"notes.txt","browser_download_url":"http://127.0.0.1/notes.txt"},
                 {"name":"suite-2.0.0-setup.exe","browser_download_url":"http://127.0.0.1/suite-2.0.0-setup.exe"}]}"""
                .getBytes(StandardCharsets.UTF_8);
        // Every path under /repos/ gets the same body, but the status is 200 only for paths ending
        // in /releases/latest and 404 for all others.
        server.createContext("/repos/", exchange -> {
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("/releases/latest") ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Points the update check at the local server; the finally block clears it so the property
        // does not leak into other tests.
        System.setProperty("updater.api.url", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            var app = start(new Setting(UiLanguage.ENGLISH), LastDesign.inMemory());
            fx(() -> { app.checkUpdatesButton().fire(); return null; });
            String shown = null;
            // Polls up to 200 times, 50 ms apart (about 10 seconds), for an open window whose root
            // is a DialogPane with text containing 2.0.0; if none appears, shown stays null and
            // the assertion fails.
            for (int i = 0; i < 200 && shown == null; i++) {
                Thread.sleep(50);
                shown = fx(() -> Window.getWindows().stream()
                        .map(window -> window.getScene().getRoot())
                        .filter(DialogPane.class::isInstance).map(root -> ((DialogPane) root).getContentText())
                        .filter(text -> text.contains("2.0.0")).findFirst().orElse(null));
            }
            assertEquals("Version 2.0.0 of Barcode Label Suite is available.\n"
                    + "Download: http://127.0.0.1/suite-2.0.0-setup.exe", shown);
        } finally {
            server.stop(0);
            System.clearProperty("updater.api.url");
        }
    }

    @Test
    void editedDesignIsSavedOnStopAndUnreadableFileFallsBack() throws Exception {
        Path file = folder.resolve("last-design.label.json");
        var app = start(new Setting(UiLanguage.ENGLISH), LastDesign.file(file));
        LabelTemplate edited = fx(() -> {
            var template = app.workbench().getTemplate();
            // subList(1, 3) keeps the second and third elements, a design that differs from the
            // starting one.
            var changed = template.withElements(template.elements().subList(1, 3));
            app.workbench().labelWorkbench().setTemplate(changed);
            // Calling stop directly triggers the save without ending the JavaFX platform, so later
            // starts in this test still work.
            app.stop();
            return changed;
        });
        assertTrue(Files.isRegularFile(file));
        var next = start(new Setting(UiLanguage.ENGLISH), LastDesign.file(file));
        fx(() -> { assertEquals(edited, next.workbench().getTemplate()); return null; });

        // Overwriting the saved design with invalid JSON must make the next start fall back to the
        // starting English design instead of failing.
        Files.writeString(file, "{ broken");
        var fallback = start(new Setting(UiLanguage.ENGLISH), LastDesign.file(file));
        fx(() -> {
            assertEquals(List.of("Border", "Product name", "Barcode", "Price"), names(fallback.workbench().getTemplate()));
            return null;
        });
    }
}
