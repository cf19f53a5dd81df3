/*
 * Exercises the label designer through its buttons, keys and mouse events: palette, snapped
 * dragging, nudging, resizing, the properties panel, clipboard with undo and redo, alignment,
 * z-order, saving, zoom and focus. Most tests build a LabelDesignerPane in an unshown scene with
 * CSS applied, act on it, and then read the template it holds. Focus tests need a
 * VisualLabelDesigner in a shown stage and hide that window at the end. Element views are found
 * through their resize handles, so view indexes follow the canvas's lookup order. Every step runs
 * inside Fx.call on the JavaFX thread.
 */
package com.caldarel.barcodelabel.fx.designer;

import com.caldarel.barcodelabel.data.TemplateJsonService;
import com.caldarel.barcodelabel.fx.i18n.UiLanguage;
import com.caldarel.barcodelabel.model.LabelTemplate;
import com.caldarel.barcodelabel.model.element.BarcodeElement;
import com.caldarel.barcodelabel.model.element.ElementFrame;
import com.caldarel.barcodelabel.model.element.LabelElement;
import com.caldarel.barcodelabel.model.element.ShapeElement;
import com.caldarel.barcodelabel.model.element.ShapeType;
import com.caldarel.barcodelabel.model.element.Symbology;
import com.caldarel.barcodelabel.model.element.TextAlignment;
import com.caldarel.barcodelabel.model.element.TextElement;
import com.caldarel.barcodelabel.model.geometry.DimensionsMm;
import com.caldarel.barcodelabel.model.geometry.InsetsMm;
import com.caldarel.barcodelabel.model.geometry.RectMm;
import com.caldarel.barcodelabel.model.page.PageDefinition;
import com.caldarel.barcodelabel.model.page.PageMode;
import com.caldarel.barcodelabel.model.page.PageOrientation;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LabelDesignerPaneTest {

    private static TextElement text(String name, double x, boolean locked) {
        // A 30 × 7 mm text at (x, 5); its z-index is x truncated, so an element placed further
        // right sits higher, which the bring-to-front test relies on.
        return new TextElement(new ElementFrame(UUID.randomUUID(), name, new RectMm(x, 5, 30, 7), 0, (int) x, true, locked),
                "Hello", "Dialog", 11, "#111827", false, false, TextAlignment.LEFT);
    }

    private static LabelTemplate template(LabelElement... elements) {
        // A 100 × 50 mm portrait roll page with zero insets.
        var page = new PageDefinition(PageMode.ROLL, new DimensionsMm(100, 50), InsetsMm.ZERO,
                PageOrientation.PORTRAIT, null);
        return LabelTemplate.create("test", page, List.of(elements));
    }

    private static LabelDesignerPane pane(LabelTemplate template) {
        return pane(new LabelDesignerPane(template, UiLanguage.ENGLISH));
    }

    /** In a scene with CSS applied, so the split pane's panels are part of the tree. */
    private static LabelDesignerPane pane(LabelDesignerPane pane) {
        // The scene is not kept; attaching the pane to it is enough for applyCss and layout to
        // build the tree.
        new Scene(pane, 1200, 800);
        pane.applyCss();
        pane.layout();
        return pane;
    }

    /** A designer in a shown window, so the scene has a focus owner. */
    private static VisualLabelDesigner shownDesigner() {
        var designer = new VisualLabelDesigner(template(text("a", 5, false)), UiLanguage.ENGLISH);
        // The stage is shown so the scene gets a focus owner; each caller hides the window again,
        // since the toolkit keeps running after it.
        Stage stage = new Stage();
        stage.setScene(new Scene(designer, 1200, 800));
        stage.show();
        return designer;
    }

    private static ButtonBase button(Node root, String text) {
        // Matches the whole button text exactly; checkboxes are ButtonBase too, so they are found
        // the same way.
        return root.lookupAll("*").stream().filter(ButtonBase.class::isInstance).map(ButtonBase.class::cast)
                .filter(button -> text.equals(button.getText())).findFirst().orElseThrow(() -> new AssertionError(text));
    }

    private static DesignerCanvas canvas(LabelDesignerPane pane) {
        // The canvas is the first child of the stack pane inside the workspace.
        return (DesignerCanvas) ((StackPane) pane.workspace().getContent()).getChildren().getFirst();
    }

    private static Node view(LabelDesignerPane pane, int index) {
        // Each element view is the parent of its resize handle, so index n is the view of the n-th
        // handle found.
        return canvas(pane).lookupAll(".resize-handle").stream().map(Node::getParent).toList().get(index);
    }

    private static void drag(Node target, double dx, double dy) {
        // Press, drag and release all start from (100, 100), so the pane sees only the offset dx,
        // dy.
        Fx.mouse(target, MouseEvent.MOUSE_PRESSED, 100, 100);
        Fx.mouse(target, MouseEvent.MOUSE_DRAGGED, 100 + dx, 100 + dy);
        Fx.mouse(target, MouseEvent.MOUSE_RELEASED, 100 + dx, 100 + dy);
    }

    private static void key(LabelDesignerPane pane, KeyCode code, boolean shift, boolean control) {
        // Fired straight at the canvas, so the key works without focus or a shown window.
        Event.fireEvent(canvas(pane), new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, shift, control, false, false));
    }

    private static RectMm bounds(LabelDesignerPane pane, int index) {
        // Reads the model rather than the view, so assertions check what would be saved.
        return pane.getTemplate().elements().get(index).frame().bounds();
    }

    @Test
    void paletteButtonsAddElementsThatTheCanvasShows() throws Exception {
        Fx.call(() -> {
            var pane = pane(new LabelDesignerPane(UiLanguage.ENGLISH));
            // Each palette button appends one element at the end of the template.
            for (String name : List.of("Text", "Barcode (Code 128)", "QR code", "Rectangle")) {
                button(pane, name).fire();
            }
            List<LabelElement> elements = pane.getTemplate().elements();
            assertInstanceOf(TextElement.class, elements.get(0));
            assertEquals(Symbology.CODE_128, ((BarcodeElement) elements.get(1)).symbology());
            assertEquals(Symbology.QR_CODE, ((BarcodeElement) elements.get(2)).symbology());
            assertInstanceOf(ShapeElement.class, elements.get(3));
            // Four views with one handle each, and only the newest element is selected.
            assertEquals(4, canvas(pane).lookupAll(".resize-handle").size());
            assertEquals(1, canvas(pane).lookupAll(".selected-element").size());
            return null;
        });
    }

    @Test
    void dragSnapsNudgeMovesLockedStaysAndHandleResizes() throws Exception {
        Fx.call(() -> {
            var pane = pane(template(text("free", 5, false), text("locked", 50, true)));
            // 4 px per mm at zoom 1: 41.2 px is 10.3 mm, snapped to 10 mm on the 1 mm grid.
            drag(view(pane, 0), 41.2, 12.4);
            // The y move of 12.4 px is 3.1 mm, snapped to 3, which gives 8.
            assertEquals(new RectMm(15, 8, 30, 7), bounds(pane, 0));
            // After a move the undo button names that step.
            assertEquals("Undo move", button(pane, "Undo move").getText());

            // A plain arrow moves 0.1 mm and Shift with an arrow moves 1 mm, so x goes from 15 to
            // 15.1 and y from 8 to 9; nudges are not snapped.
            key(pane, KeyCode.RIGHT, false, false);
            key(pane, KeyCode.DOWN, true, false);
            assertEquals(15.1, bounds(pane, 0).x(), 1e-9);
            assertEquals(9, bounds(pane, 0).y(), 1e-9);

            // The locked element ignores the drag and keeps its bounds.
            drag(view(pane, 1), 40, 40);
            assertEquals(new RectMm(50, 5, 30, 7), bounds(pane, 1));

            Node handle = view(pane, 0).lookup(".resize-handle");
            // Dragging the handle 40 × 20 px adds 10 × 5 mm, so 30 × 7 becomes 40 × 12.
            drag(handle, 40, 20);
            assertEquals(40, bounds(pane, 0).width(), 1e-9);
            assertEquals(12, bounds(pane, 0).height(), 1e-9);
            return null;
        });
    }

    @Test
    void applyWritesTypedPropertiesAndReportsNonNumbers() throws Exception {
        Fx.call(() -> {
            var pane = pane(template(text("name", 5, false)));
            // The press selects the element and fills the properties panel with its values.
            Fx.mouse(view(pane, 0), MouseEvent.MOUSE_PRESSED, 10, 10);
            // Child 2 of the panel is the grid whose first three text fields hold x, y and width;
            // child 4 holds the text settings.
            GridPane grid = (GridPane) pane.propertiesPanel().getChildren().get(2);
            List<TextField> fields = grid.getChildren().stream()
                    .filter(TextField.class::isInstance).map(TextField.class::cast).toList();
            GridPane textGrid = (GridPane) pane.propertiesPanel().getChildren().get(4);
            // Only an exact TextField is taken, so any subclass in the text grid is skipped.
            TextField fontSize = textGrid.getChildren().stream().filter(node -> node.getClass() == TextField.class)
                    .map(TextField.class::cast).findFirst().orElseThrow();
            fields.get(0).setText("12.5");
            fields.get(2).setText("40");
            fontSize.setText("14");
            // B turns bold on; nothing reaches the template until Apply.
            button(pane, "B").fire();
            button(pane, "Apply").fire();

            TextElement applied = (TextElement) pane.getTemplate().elements().getFirst();
            // Only x and width changed, to 12.5 and 40; y and height keep 5 and 7.
            assertEquals(new RectMm(12.5, 5, 40, 7), applied.frame().bounds());
            assertEquals(14, applied.fontSizePoints());
            assertTrue(applied.bold());

            // One bad field rejects the whole Apply: the element stays equal to the last applied
            // one and an error label appears.
            fields.get(1).setText("top");
            button(pane, "Apply").fire();
            assertEquals(applied, pane.getTemplate().elements().getFirst());
            assertTrue(pane.lookupAll(".label").stream().map(Labeled.class::cast)
                    .anyMatch(label -> label.getText().equals("Position, size, rotation and font size must be numbers")));
            return null;
        });
    }

    @Test
    void clipboardAndHistoryStepsAreUndoneAndRedone() throws Exception {
        Fx.call(() -> {
            var pane = pane(template(text("a", 5, false), text("b", 50, false)));
            Fx.mouse(view(pane, 0), MouseEvent.MOUSE_PRESSED, 10, 10);
            // Cut removes the selected element and records a delete step in the history.
            button(pane, "Cut").fire();
            assertEquals(1, pane.getTemplate().elements().size());
            assertEquals("Undo delete", ((Button) button(pane, "Undo delete")).getText());
            button(pane, "Paste").fire();
            assertEquals(2, pane.getTemplate().elements().size());
            // The cut element, from (5, 5), is pasted 5 mm right and down at (10, 10) and appended
            // last.
            assertEquals(new RectMm(10, 10, 30, 7), bounds(pane, 1));
            button(pane, "Duplicate").fire();
            assertEquals(3, pane.getTemplate().elements().size());
            // Delete removes the duplicate, which is selected after Duplicate, so the template
            // again matches the state after Paste.
            button(pane, "Delete").fire();
            assertEquals(2, pane.getTemplate().elements().size());

            // Taken after Delete but equal in value to the state after Paste, since records
            // compare by content.
            LabelTemplate afterPaste = pane.getTemplate();
            // Undo runs newest first: delete, duplicate, paste, then the cut, and each button
            // names the step it reverts.
            button(pane, "Undo delete").fire();
            button(pane, "Undo duplicate").fire();
            assertEquals(afterPaste, pane.getTemplate());
            button(pane, "Undo paste").fire();
            button(pane, "Undo delete").fire();
            // Undoing the cut puts a back in its old place, before b.
            assertEquals(List.of("a", "b"), pane.getTemplate().elements().stream().map(e -> e.frame().name()).toList());
            // With nothing left to undo the button reads plain Undo and is disabled.
            assertTrue(button(pane, "Undo").isDisabled());
            // Redo replays the cut and then the paste.
            button(pane, "Redo delete").fire();
            button(pane, "Redo paste").fire();
            assertEquals(afterPaste, pane.getTemplate());
            return null;
        });
    }

    @Test
    void alignLeftAndBringToFrontActOnTheSelection() throws Exception {
        Fx.call(() -> {
            var pane = pane(template(text("a", 20, false), text("b", 50, false)));
            // Ctrl+A selects both elements.
            key(pane, KeyCode.A, false, true);
            button(pane, "Align left").fire();
            // Align left moves b to the smallest x in the selection, 20.
            assertEquals(20, bounds(pane, 1).x());

            Fx.mouse(view(pane, 0), MouseEvent.MOUSE_PRESSED, 10, 10);
            button(pane, "Bring to front").fire();
            // The z-indexes are 20 and 50; bringing a to front puts it one above the highest, at
            // 51.
            assertEquals(51, pane.getTemplate().elements().getFirst().frame().zIndex());
            return null;
        });
    }

    @Test
    void saveWritesTheTemplateThatReadsBack(@TempDir Path folder) throws Exception {
        Path file = folder.resolve("label.json");
        LabelTemplate saved = Fx.call(() -> {
            var pane = pane(new LabelDesignerPane(UiLanguage.ARABIC));
            // The palette buttons carry Arabic labels in this language; this one adds an element,
            // so the saved template is not empty.
            button(pane, "\u0646\u0635").fire();
            pane.save(file);
            return pane.getTemplate();
        });
        // Reading the file back through the JSON service gives an equal template.
        assertEquals(saved, new TemplateJsonService().read(file));
        assertFalse(saved.elements().isEmpty());
    }

    @Test
    void aNewDesignTakesTheStatusBarZoomAndSnap() throws Exception {
        Fx.call(() -> {
            var pane = pane(template());
            ((Slider) pane.lookup(".slider")).setValue(2);
            ((CheckBox) button(pane, "Snap to grid")).setSelected(false);
            // The new template keeps the zoom and snap set in the status bar instead of resetting
            // them.
            pane.setTemplate(template(text("a", 5, false)));
            assertEquals(8, canvas(pane).pixelsPerMm());
            drag(view(pane, 0), 12, 0);
            // 12 px at 8 px per mm is 1.5 mm, and with snap off x goes from 5 to 6.5 unrounded.
            assertEquals(6.5, bounds(pane, 0).x(), 1e-9);
            return null;
        });
    }

    @Test
    void aPressOnEmptyLabelSpaceLeavesTheFocusOnTheCanvas() throws Exception {
        VisualLabelDesigner designer = Fx.call(() -> {
            var shown = shownDesigner();
            // At 4 px per mm, canvas point (350, 180) is 87.5 × 45 mm, inside the 100 × 50 mm
            // label and clear of the text, which ends at 35 mm.
            var point = canvas(shown.editorPane()).localToScene(350, 180);
            Fx.mouse(canvas(shown.editorPane()), MouseEvent.MOUSE_PRESSED, point.getX(), point.getY());
            return shown;
        });
        // A separate call lets work the press queued on the FX thread run before the focus is
        // read.
        Fx.call(() -> {
            assertSame(canvas(designer.editorPane()), designer.getScene().getFocusOwner());
            designer.getScene().getWindow().hide();
            return null;
        });
    }

    @Test
    void aPressOnAnElementShowsItsResizeHandle() throws Exception {
        VisualLabelDesigner designer = Fx.call(LabelDesignerPaneTest::shownDesigner);
        Fx.call(() -> {
            Node view = view(designer.editorPane(), 0);
            Fx.mouse(view, MouseEvent.MOUSE_PRESSED, 30, 130);
            // Read before the designer's deferred focus step runs, so only the canvas's own press
            // handling counts.
            assertTrue(view.lookup(".resize-handle").isVisible());
            designer.getScene().getWindow().hide();
            return null;
        });
    }

    @Test
    void afterDeleteTheCanvasHoldsTheFocus() throws Exception {
        VisualLabelDesigner designer = Fx.call(() -> {
            var shown = shownDesigner();
            Fx.mouse(view(shown.editorPane(), 0), MouseEvent.MOUSE_PRESSED, 30, 130);
            return shown;
        });
        Fx.call(() -> {
            // The key goes to whatever holds focus after the press, as a real key press would.
            Event.fireEvent(designer.getScene().getFocusOwner(),
                    new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.DELETE, false, false, false, false));
            return null;
        });
        // Checked in a later call, so anything the delete queued on the FX thread has run first.
        Fx.call(() -> {
            assertTrue(designer.getTemplate().elements().isEmpty());
            assertSame(canvas(designer.editorPane()), designer.getScene().getFocusOwner());
            designer.getScene().getWindow().hide();
            return null;
        });
    }

    @Test
    void draggingOneOfTwoSelectedElementsMovesBoth() throws Exception {
        Fx.call(() -> {
            var pane = pane(template(text("a", 5, false), text("b", 50, false)));
            key(pane, KeyCode.A, false, true);
            // Dragging b by 40 × 8 px moves both selected elements 10 × 2 mm: a to (15, 7) and b
            // to (60, 7).
            drag(view(pane, 1), 40, 8);
            assertEquals(new RectMm(15, 7, 30, 7), bounds(pane, 0));
            assertEquals(new RectMm(60, 7, 30, 7), bounds(pane, 1));
            return null;
        });
    }

    @Test
    void aClickOnOneOfTwoSelectedElementsSelectsItAlone() throws Exception {
        Fx.call(() -> {
            var pane = pane(template(text("a", 5, false), text("b", 50, false)));
            key(pane, KeyCode.A, false, true);
            // A press and a release at the same point, with no drag between, count as a click on
            // b.
            Fx.mouse(view(pane, 1), MouseEvent.MOUSE_PRESSED, 100, 100);
            Fx.mouse(view(pane, 1), MouseEvent.MOUSE_RELEASED, 100, 100);
            // Only b's view carries the selected style afterwards.
            assertEquals(List.of(view(pane, 1)), List.copyOf(canvas(pane).lookupAll(".selected-element")));
            return null;
        });
    }
}
