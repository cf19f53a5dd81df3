/*
 * Provides shared helpers for screen tests: starting the toolkit once, running work on the JavaFX
 * thread with a timeout, polling a condition, finding labeled controls and buttons by their text,
 * and a standard A4 test template.
 */
package com.caldarel.barcodelabel.fx.workbench;

import com.caldarel.barcodelabel.model.LabelTemplate;
import com.caldarel.barcodelabel.model.element.BarcodeElement;
import com.caldarel.barcodelabel.model.element.ElementFrame;
import com.caldarel.barcodelabel.model.element.Symbology;
import com.caldarel.barcodelabel.model.element.TextAlignment;
import com.caldarel.barcodelabel.model.element.TextElement;
import com.caldarel.barcodelabel.model.geometry.RectMm;
import com.caldarel.barcodelabel.workflow.paper.PaperPresetRegistry;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Labeled;

/** Runs screen tests on the JavaFX thread and finds controls by their text. */
public final class Fx {
    static {
        // Runs once, when Fx is first used; with implicit exit turned off, the toolkit outlives
        // closed windows.
        Platform.startup(() -> { });
        Platform.setImplicitExit(false);
    }

    private Fx() {
    }

    /**
     * Waits up to 30 seconds for the work; an Exception thrown inside is unwrapped and rethrown as
     * is, but an Error such as AssertionError is not an Exception, so it stays wrapped in the
     * ExecutionException.
     */
    public static <T> T call(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        Platform.runLater(task);
        try {
            return task.get(30, TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException failure) {
            throw failure.getCause() instanceof Exception cause ? cause : failure;
        }
    }

    /** Waits until the condition, checked on the JavaFX thread, holds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // The 30-second deadline is checked only after a false result, with 50 ms sleeps; each
        // check goes through call, so a condition that throws ends the wait at once.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (!call(condition)) {
            if (System.nanoTime() > end) {
                throw new AssertionError("condition not reached in time");
            }
            Thread.sleep(50);
        }
    }

    /**
     * lookupAll("*") walks the whole subtree, root included; controls with null text are skipped,
     * and the result is empty if none match.
     */
    public static Optional<Labeled> labeled(Node root, Predicate<String> text) {
        return root.lookupAll("*").stream().filter(Labeled.class::isInstance).map(Labeled.class::cast)
                .filter(node -> node.getText() != null && text.test(node.getText())).findFirst();
    }

    /**
     * Matches the exact text and throws an AssertionError carrying that text when no button
     * matches.
     */
    public static ButtonBase button(Node root, String text) {
        return root.lookupAll("*").stream().filter(ButtonBase.class::isInstance).map(ButtonBase.class::cast)
                .filter(button -> text.equals(button.getText())).findFirst().orElseThrow(() -> new AssertionError(text));
    }

    /** The A4 3 x 7 sheet with a name and an EAN-13 barcode filled from {{name}} and {{sku}}. */
    public static LabelTemplate template() {
        // Both frames fit a 63.5 × 38.1 mm label: 2 + 59 = 61 mm across, and the barcode ends at
        // 12 + 24 = 36 mm down.
        return LabelTemplate.create("Shelf", new PaperPresetRegistry().find("a4-3x7-63.5x38.1").orElseThrow().page(),
                List.of(new TextElement(ElementFrame.create("name", new RectMm(2, 2, 59, 8), 0), "{{name}}",
                                "Dialog", 10, "#000000", false, false, TextAlignment.CENTER),
                        new BarcodeElement(ElementFrame.create("code", new RectMm(2, 12, 59, 24), 1), "{{sku}}",
                                Symbology.EAN_13, 0.25, 2.5, true)));
    }
}
