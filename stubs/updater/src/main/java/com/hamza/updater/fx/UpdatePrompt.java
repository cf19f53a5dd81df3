/*
 * Stand-in for the updater library, which its maker does not publish to a package registry.
 * Written from what BarcodeLabelSuiteApp calls.
 */
package com.hamza.updater.fx;

import com.hamza.updater.AppUpdater;

import java.util.Map;
import java.util.Objects;

import javafx.application.Platform;
import javafx.geometry.NodeOrientation;
import javafx.scene.control.Alert;
import javafx.stage.Stage;

/** Runs update checks in the background and tells the user the outcome in a dialog. */
public final class UpdatePrompt {

    private static final Map<String, Map<String, String>> TEXTS = Map.of(
            "en", Map.of("title", "Check for updates",
                    "newer", "Version %s of %s is available.",
                    "download", "Download: %s",
                    "noDownload", "The release has no download for this system.",
                    "current", "%s is up to date (version %s).",
                    "failed", "The update check failed: %s"),
            "ar", Map.of("title", "التحقق من التحديثات",
                    "newer", "الإصدار %s من %s متاح.",
                    "download", "التنزيل: %s",
                    "noDownload", "لا يتضمن الإصدار ملف تنزيل لهذا النظام.",
                    "current", "%s محدَّث (الإصدار %s).",
                    "failed", "فشل التحقق من التحديثات: %s"));

    private final AppUpdater updater;
    private final Stage owner;
    private volatile String language = "en";
    private Thread automatic;

    private UpdatePrompt(AppUpdater updater, Stage owner) {
        this.updater = Objects.requireNonNull(updater, "updater");
        this.owner = owner;
    }

    public static UpdatePrompt create(AppUpdater updater, Stage owner) {
        return new UpdatePrompt(updater, owner);
    }

    /** A tag other than "ar" shows English. */
    public UpdatePrompt language(String tag) {
        language = "ar".equals(tag) ? "ar" : "en";
        return this;
    }

    /** One automatic check in the background; it speaks up only when a newer version exists. */
    public synchronized void start() {
        if (automatic == null) {
            automatic = Thread.ofVirtual().name("update-check").start(() -> check(false));
        }
    }

    public synchronized void stop() {
        if (automatic != null) {
            automatic.interrupt();
            automatic = null;
        }
    }

    /** Checks in the background and always reports the outcome. */
    public void checkNow() {
        Thread.ofVirtual().name("update-check-now").start(() -> check(true));
    }

    private void check(boolean always) {
        String message;
        boolean newer = false;
        try {
            AppUpdater.Check result = updater.check();
            newer = result.newer();
            message = newer
                    ? text("newer", result.latestVersion(), updater.appName()) + "\n"
                            + result.download().map(uri -> text("download", uri)).orElse(text("noDownload"))
                    : text("current", updater.appName(), updater.currentVersion().orElse(result.latestVersion()));
        } catch (InterruptedException stopped) {
            return;
        } catch (Exception failure) {
            message = text("failed", failure.getMessage() == null ? failure.getClass().getSimpleName() : failure.getMessage());
        }
        if (always || newer) {
            String shown = message;
            Platform.runLater(() -> show(shown));
        }
    }

    private void show(String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION, message);
        alert.setTitle(text("title"));
        alert.setHeaderText(null);
        alert.getDialogPane().setNodeOrientation("ar".equals(language)
                ? NodeOrientation.RIGHT_TO_LEFT : NodeOrientation.LEFT_TO_RIGHT);
        if (owner != null && owner.isShowing()) {
            alert.initOwner(owner);
        }
        alert.show();
    }

    private String text(String key, Object... arguments) {
        return String.format(TEXTS.get(language).get(key), arguments);
    }
}
