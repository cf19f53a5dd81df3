/*
 * Starts the JavaFX toolkit once, when the class loads, and lets tests run code on its thread and
 * fire primary-button mouse events without modifier keys.
 */
package com.caldarel.barcodelabel.fx.designer;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

/** Runs test code on the JavaFX thread, starting the toolkit once. */
final class Fx {
    static {
        Platform.startup(() -> { });
        // Keeps the toolkit running after tests hide their last window.
        Platform.setImplicitExit(false);
    }

    private Fx() {
    }

    static <T> T call(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        Platform.runLater(task);
        try {
            // The caller blocks here, so call must not run on the FX thread itself; work taking
            // over 30 seconds ends in a TimeoutException.
            return task.get(30, TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException failure) {
            // An AssertionError is not an Exception, so a failed assertion comes back wrapped in
            // the ExecutionException.
            throw failure.getCause() instanceof Exception cause ? cause : failure;
        }
    }

    static void mouse(Node target, javafx.event.EventType<MouseEvent> type, double sceneX, double sceneY) {
        Event.fireEvent(target, new MouseEvent(type, sceneX, sceneY, sceneX, sceneY, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, false, false, false, null));
    }
}
