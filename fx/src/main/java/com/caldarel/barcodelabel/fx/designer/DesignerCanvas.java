/*
 * Draws a label template as an editable canvas in which millimetre coordinates from a
 * TemplateEditSession are scaled to pixels by the zoom factor. Each visible element becomes an
 * unmanaged StackPane view. Mouse and key handlers change only those views while a gesture runs,
 * then send one edit to the session: a move, a resize, a selection change, or a clipboard or undo
 * command. The session calls back through a listener, and the canvas either rebuilds every view
 * for a new template object or restyles the selection for the same one. Drag state lives in fields
 * shared by all element views, so only one move gesture can be tracked at a time.
 */
package com.caldarel.barcodelabel.fx.designer;

import com.caldarel.barcodelabel.fx.designer.model.TemplateEditSession;
import com.caldarel.barcodelabel.fx.i18n.UiLanguage;
import com.caldarel.barcodelabel.fx.i18n.UiTexts;
import com.caldarel.barcodelabel.model.LabelTemplate;
import com.caldarel.barcodelabel.model.element.LabelElement;
import com.caldarel.barcodelabel.model.geometry.DimensionsMm;
import com.caldarel.barcodelabel.model.geometry.RectMm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javafx.geometry.Bounds;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;

final class DesignerCanvas extends Pane {
    /**
     * At zoom 1.0 one millimetre is four pixels, so a 50 mm wide label is drawn 200 px wide.
     */
    private static final double BASE_PIXELS_PER_MM = 4.0;
    /**
     * The snap distance is fixed in screen pixels, so its size in millimetres shrinks as the zoom
     * grows.
     */
    private static final double SNAP_TOLERANCE_PX = 6.0;
    private final TemplateEditSession session;
    private final UiTexts texts;
    private final ElementViewFactory viewFactory = new ElementViewFactory();
    private final Canvas gridCanvas = new Canvas();
    /**
     * Maps element ids to their views for the template last rendered; it is refilled on each
     * rebuild.
     */
    private final Map<UUID, StackPane> elementViews = new HashMap<>();
    /**
     * Holds each selected element's bounds, in mm, as they were when the press began. A drag
     * offsets these by the current delta. An empty map means no move gesture is active.
     */
    private final Map<UUID, RectMm> dragStartBounds = new HashMap<>();
    private final Rectangle rubberBand = new Rectangle();
    private final Line verticalGuide = new Line();
    private final Line horizontalGuide = new Line();
    /**
     * Kept so sessionChanged can tell, by reference, whether the session now holds a different
     * template object.
     */
    private LabelTemplate renderedTemplate;
    private double zoom = 1.0;
    private double gridMm = 1.0;
    private boolean snapEnabled = true;
    private double dragStartSceneX;
    private double dragStartSceneY;
    /**
     * The current drag offset in mm, snapped to the grid and then to any smart guide; the release
     * passes it to moveSelected.
     */
    private double currentDeltaX;
    private double currentDeltaY;
    private double rubberBandStartX;
    private double rubberBandStartY;

    DesignerCanvas(TemplateEditSession session) {
        this(session, UiTexts.load(DesignerCanvas.class, "messages", UiLanguage.ARABIC));
    }

    DesignerCanvas(TemplateEditSession session, UiTexts texts) {
        this.session = session;
        this.texts = texts;
        // Fixes left-to-right layout so x still grows to the right even if a parent node is
        // mirrored right-to-left.
        setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
        getStyleClass().add("designer-canvas");
        setFocusTraversable(true);
        getChildren().add(gridCanvas);
        rubberBand.getStyleClass().add("rubber-band-selection");
        rubberBand.setManaged(false);
        rubberBand.setMouseTransparent(true);
        rubberBand.setVisible(false);
        rubberBand.setFill(Color.rgb(59, 130, 246, 0.15));
        rubberBand.setStroke(Color.rgb(59, 130, 246, 0.9));
        rubberBand.setStrokeWidth(1.0);
        rubberBand.getStrokeDashArray().addAll(4.0, 4.0);
        for (Line guide : List.of(verticalGuide, horizontalGuide)) {
            guide.getStyleClass().add("smart-guide");
            guide.setManaged(false);
            guide.setMouseTransparent(true);
            guide.setVisible(false);
            guide.setStroke(Color.rgb(236, 72, 153, 0.9));
            guide.setStrokeWidth(1.0);
        }
        // The listener is registered before the first rebuild, and it is never removed in this
        // class.
        session.addListener(this::sessionChanged);
        setOnMousePressed(event -> {
            // Only presses on the empty background start a rubber band; element views consume
            // their own presses, so those never reach here.
            if (event.getTarget() == this || event.getTarget() == gridCanvas) {
                // Without Ctrl, a background press drops the selection first, so a plain click on
                // empty space deselects everything even when no band is dragged.
                if (!event.isControlDown()) {
                    session.clearSelection();
                }
                rubberBandStartX = event.getX();
                rubberBandStartY = event.getY();
                rubberBand.setX(rubberBandStartX);
                rubberBand.setY(rubberBandStartY);
                rubberBand.setWidth(0);
                rubberBand.setHeight(0);
                // The band's visibility also serves as the flag that a band gesture is active,
                // which the drag and release handlers check.
                rubberBand.setVisible(true);
            }
            requestFocus();
        });
        setOnMouseDragged(event -> {
            if (!rubberBand.isVisible()) {
                return;
            }
            // The pointer is clamped to the canvas so the band never reaches past the label edges.
            double x = Math.max(0, Math.min(event.getX(), getWidth()));
            double y = Math.max(0, Math.min(event.getY(), getHeight()));
            rubberBand.setX(Math.min(rubberBandStartX, x));
            rubberBand.setY(Math.min(rubberBandStartY, y));
            rubberBand.setWidth(Math.abs(x - rubberBandStartX));
            rubberBand.setHeight(Math.abs(y - rubberBandStartY));
        });
        setOnMouseReleased(event -> {
            if (!rubberBand.isVisible()) {
                return;
            }
            rubberBand.setVisible(false);
            // A band of 3 px or less in both directions counts as a click and selects nothing.
            if (rubberBand.getWidth() > 3 || rubberBand.getHeight() > 3) {
                selectElementsInRubberBand(event.isControlDown());
            }
        });
        setOnContextMenuRequested(event -> {
            if (event.getTarget() == this || event.getTarget() == gridCanvas) {
                buildCanvasContextMenu().show(this, event.getScreenX(), event.getScreenY());
                event.consume();
            }
        });
        // An event filter runs before a focused element view sees the key, so shortcuts work
        // wherever the focus sits inside the canvas.
        addEventFilter(KeyEvent.KEY_PRESSED, event -> handleKeyPressed(event));
        rebuild();
    }

    /**
     * Returns the pixel scale used by every mm-to-pixel conversion. With the zoom clamped to 0.5
     * to 4.0, the result ranges from 2 to 16.
     */
    double pixelsPerMm() {
        return BASE_PIXELS_PER_MM * zoom;
    }

    void setZoom(double value) {
        // Out-of-range values are clamped rather than rejected; for example, 10 becomes 4.0,
        // giving 16 px per mm. Every view is rebuilt at the new scale.
        zoom = Math.max(0.5, Math.min(4.0, value));
        rebuild();
    }

    void setGridMm(double value) {
        // The 0.1 mm floor keeps the grid step positive, so the loops in redrawGrid always end,
        // and snapDelta never divides by zero.
        gridMm = Math.max(0.1, value);
        redrawGrid();
    }

    /**
     * This only affects later drags and resizes; the grid drawing does not change.
     */
    void setSnapEnabled(boolean value) {
        snapEnabled = value;
    }

    private void sessionChanged() {
        // A different template reference means content changed, so the canvas rebuilds. The same
        // reference means only the selection changed, so only styles and focus are updated.
        if (renderedTemplate != session.template()) {
            rebuild();
        } else {
            refreshSelectionStyles();
        }
    }

    private void rebuild() {
        renderedTemplate = session.template();
        // A deleted or cut element takes its focused view along. When no selected view is left to
        // take the focus, the canvas keeps it, so Ctrl+Z and Ctrl+V work right after a delete.
        boolean focusWithin = isFocusWithin();
        elementViews.clear();
        // Leaves the grid canvas as the sole child, so it stays the bottom layer beneath the
        // element views added next.
        getChildren().setAll(gridCanvas);
        DimensionsMm size = renderedTemplate.page().labelSize();
        double width = size.width() * pixelsPerMm();
        double height = size.height() * pixelsPerMm();
        setPrefSize(width, height);
        // Min, pref and max are all set to the label size so a parent layout cannot stretch or
        // shrink the canvas away from the mm scale.
        setMinSize(width, height);
        setMaxSize(width, height);
        gridCanvas.setWidth(width);
        gridCanvas.setHeight(height);
        redrawGrid();
        // Hidden elements get no view. Views are added in ascending zIndex order, so higher values
        // are drawn later and appear on top.
        renderedTemplate.elements().stream()
                .filter(element -> element.frame().visible())
                .sorted((left, right) -> Integer.compare(left.frame().zIndex(), right.frame().zIndex()))
                .forEach(this::addElementView);
        // The band and the guides are added last so they paint above every element.
        getChildren().addAll(rubberBand, verticalGuide, horizontalGuide);
        refreshSelectionStyles();
        if (focusWithin && session.selection().stream().noneMatch(elementViews::containsKey)) {
            requestFocus();
        }
    }

    /**
     * The whole canvas is repainted on each call, so lines from an older grid step never remain.
     * Lines start one step in from the edges; for example, with a 1 mm grid at zoom 1, a line is
     * drawn every 4 px starting at x = 4.
     */
    private void redrawGrid() {
        GraphicsContext graphics = gridCanvas.getGraphicsContext2D();
        graphics.setFill(Color.WHITE);
        graphics.fillRect(0, 0, gridCanvas.getWidth(), gridCanvas.getHeight());
        double step = gridMm * pixelsPerMm();
        graphics.setStroke(Color.rgb(203, 213, 225, 0.65));
        graphics.setLineWidth(0.5);
        for (double x = step; x < gridCanvas.getWidth(); x += step) {
            graphics.strokeLine(x, 0, x, gridCanvas.getHeight());
        }
        for (double y = step; y < gridCanvas.getHeight(); y += step) {
            graphics.strokeLine(0, y, gridCanvas.getWidth(), y);
        }
    }

    private void addElementView(LabelElement element) {
        RectMm bounds = element.frame().bounds();
        StackPane wrapper = new StackPane(viewFactory.create(element, pixelsPerMm()));
        wrapper.getStyleClass().add("designer-element");
        // The view is unmanaged, so the Pane never lays it out; its position comes only from
        // relocate, in pixels computed as mm times pixelsPerMm.
        wrapper.setManaged(false);
        wrapper.relocate(bounds.x() * pixelsPerMm(), bounds.y() * pixelsPerMm());
        wrapper.setPrefSize(bounds.width() * pixelsPerMm(), bounds.height() * pixelsPerMm());
        // Min and max are pinned to the preferred size so autosize gives exactly the frame's size
        // in pixels.
        wrapper.setMinSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        wrapper.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        wrapper.autosize();
        // JavaFX rotates a node about the centre of its layout bounds, so rotation does not move
        // the frame's top-left as stored.
        wrapper.setRotate(element.frame().rotationDegrees());
        if (element.frame().locked()) {
            wrapper.getStyleClass().add("locked-element");
        }

        Region handle = new Region();
        handle.getStyleClass().add("resize-handle");
        handle.setPrefSize(10, 10);
        handle.setMaxSize(10, 10);
        StackPane.setAlignment(handle, Pos.BOTTOM_RIGHT);
        // Shifting the handle by half its 10 px size centres it on the frame's bottom-right
        // corner.
        handle.setTranslateX(5);
        handle.setTranslateY(5);
        // The handle shows only while this view holds the focus, which the press handler and
        // refreshSelectionStyles give to selected views.
        handle.visibleProperty().bind(wrapper.focusedProperty());
        wrapper.getChildren().add(handle);

        installMoveHandlers(wrapper, element);
        installResizeHandlers(wrapper, handle, element);

        wrapper.setOnContextMenuRequested(event -> {
            // Right-clicking an unselected element selects it alone first, so the menu's
            // selection-based actions act on it.
            if (!session.selection().contains(element.frame().id())) {
                session.select(element.frame().id(), false);
            }
            buildElementContextMenu(element.frame().id()).show(wrapper, event.getScreenX(), event.getScreenY());
            event.consume();
        });

        elementViews.put(element.frame().id(), wrapper);
        getChildren().add(wrapper);
    }

    private ContextMenu buildElementContextMenu(UUID id) {
        MenuItem copy = new MenuItem(texts.get("designer.copy"));
        // Copy, cut, paste, duplicate and delete act on the whole selection, while the four
        // stacking items act only on the element that was right-clicked.
        copy.setOnAction(event -> session.copySelected());
        MenuItem cut = new MenuItem(texts.get("designer.cut"));
        cut.setOnAction(event -> {
            session.copySelected();
            session.deleteSelected();
        });
        MenuItem paste = new MenuItem(texts.get("designer.paste"));
        // Whether paste is enabled is decided once, when the menu is built, not when it is shown.
        paste.setDisable(!session.hasClipboard());
        paste.setOnAction(event -> session.pasteClipboard());
        MenuItem duplicate = new MenuItem(texts.get("designer.duplicate"));
        duplicate.setOnAction(event -> session.duplicateSelected(2));
        MenuItem delete = new MenuItem(texts.get("designer.delete"));
        delete.setOnAction(event -> session.deleteSelected());
        MenuItem toFront = new MenuItem(texts.get("designer.bringToFront"));
        toFront.setOnAction(event -> session.bringToFront(id));
        MenuItem forward = new MenuItem(texts.get("designer.bringForward"));
        forward.setOnAction(event -> session.bringForward(id));
        MenuItem backward = new MenuItem(texts.get("designer.sendBackward"));
        backward.setOnAction(event -> session.sendBackward(id));
        MenuItem toBack = new MenuItem(texts.get("designer.sendToBack"));
        toBack.setOnAction(event -> session.sendToBack(id));
        return new ContextMenu(cut, copy, paste, duplicate, delete, new SeparatorMenuItem(),
                toFront, forward, backward, toBack);
    }

    private ContextMenu buildCanvasContextMenu() {
        MenuItem paste = new MenuItem(texts.get("designer.paste"));
        paste.setDisable(!session.hasClipboard());
        paste.setOnAction(event -> session.pasteClipboard());
        return new ContextMenu(paste);
    }

    private void installMoveHandlers(StackPane wrapper, LabelElement element) {
        wrapper.setOnMousePressed(event -> {
            // A press whose target is exactly a plain Region, such as the resize handle, is left
            // to the handle's own handlers.
            if (event.getTarget().getClass().equals(Region.class)) {
                return;
            }
            // A press on an element that is already selected keeps the selection, so the drag
            // moves every selected element; the release of a click narrows it. Ctrl still toggles.
            if (event.isControlDown() || !session.selection().contains(element.frame().id())) {
                session.select(element.frame().id(), event.isControlDown());
            }
            // A selected element takes the focus, so its resize handle shows; keys still reach the
            // canvas's filter. A Ctrl+press that deselects it leaves the focus on the canvas.
            (session.selection().contains(element.frame().id()) ? wrapper : this).requestFocus();
            dragStartSceneX = event.getSceneX();
            dragStartSceneY = event.getSceneY();
            currentDeltaX = 0;
            currentDeltaY = 0;
            // Bounds are captured for every selected element, not just the pressed one, so one
            // drag moves the whole selection together.
            dragStartBounds.clear();
            for (UUID id : session.selection()) {
                LabelElement selected = session.find(id);
                if (selected != null) {
                    dragStartBounds.put(id, selected.frame().bounds());
                }
            }
            event.consume();
        });
        wrapper.setOnMouseDragged(event -> {
            // A locked pressed element blocks the whole drag, even when other selected elements
            // are unlocked.
            if (element.frame().locked() || dragStartBounds.isEmpty()) {
                return;
            }
            // The pointer distance in pixels is converted to mm and then snapped. For example, at
            // zoom 1 with a 1 mm grid, a 10 px drag is 2.5 mm and rounds to 3 mm.
            currentDeltaX = snapDelta((event.getSceneX() - dragStartSceneX) / pixelsPerMm());
            currentDeltaY = snapDelta((event.getSceneY() - dragStartSceneY) / pixelsPerMm());
            RectMm startBounds = dragStartBounds.get(element.frame().id());
            if (startBounds != null) {
                RectMm tentative = new RectMm(
                        startBounds.x() + currentDeltaX,
                        startBounds.y() + currentDeltaY,
                        startBounds.width(), startBounds.height());
                // Only the pressed element's tentative bounds are tested for guides, but any snap
                // found is added to the shared delta, which then moves all selected views.
                updateSmartGuides(tentative);
            }
            dragStartBounds.forEach((id, bounds) -> {
                LabelElement selected = session.find(id);
                StackPane view = elementViews.get(id);
                // Locked selected elements keep their drawn place during the drag.
                if (view != null && selected != null && !selected.frame().locked()) {
                    view.relocate((bounds.x() + currentDeltaX) * pixelsPerMm(),
                            (bounds.y() + currentDeltaY) * pixelsPerMm());
                }
            });
            event.consume();
        });
        wrapper.setOnMouseReleased(event -> {
            // The session gets one move, for the whole gesture, only on release; the views moved
            // during the drag were only a preview.
            if (!dragStartBounds.isEmpty() && (currentDeltaX != 0 || currentDeltaY != 0)) {
                session.moveSelected(currentDeltaX, currentDeltaY);
            } else if (!dragStartBounds.isEmpty() && !event.isControlDown()
                    && event.getSceneX() == dragStartSceneX && event.getSceneY() == dragStartSceneY) {
                // The press kept the selection only so a drag could move all of it. A click
                // without a move selects the element alone, as before.
                session.select(element.frame().id(), false);
            }
            dragStartBounds.clear();
            verticalGuide.setVisible(false);
            horizontalGuide.setVisible(false);
            event.consume();
        });
    }

    /**
     * Compares the left, centre and right, and the top, centre and bottom, of the tentative
     * rectangle with the label's edges and centre and with the same lines of each unselected
     * element. On each axis, the nearest target within tolerance wins; a later target of equal
     * distance does not replace an earlier one.
     */
    private void updateSmartGuides(RectMm tentative) {
        verticalGuide.setVisible(false);
        horizontalGuide.setVisible(false);
        // The tolerance is in mm: 6 px divided by the scale, so 1.5 mm at zoom 1 and 0.375 mm at
        // zoom 4.
        double toleranceMm = SNAP_TOLERANCE_PX / pixelsPerMm();
        double left = tentative.x();
        double centerX = tentative.x() + tentative.width() / 2.0;
        double right = tentative.x() + tentative.width();
        double top = tentative.y();
        double centerY = tentative.y() + tentative.height() / 2.0;
        double bottom = tentative.y() + tentative.height();
        Double snapDeltaX = null;
        Double guideXmm = null;
        Double snapDeltaY = null;
        Double guideYmm = null;

        DimensionsMm labelSize = renderedTemplate.page().labelSize();
        double[][] horizontalTargets = {
                {left, 0}, {centerX, labelSize.width() / 2}, {right, labelSize.width()}};
        for (double[] pair : horizontalTargets) {
            // The difference is the correction to add. For example, on a 50 mm wide label, an
            // element at x 19.5 and 10 mm wide has its centre at 24.5, so the difference is 25 -
            // 24.5 = 0.5, within 1.5 mm at zoom 1.
            double diff = pair[1] - pair[0];
            if (Math.abs(diff) <= toleranceMm
                    && (snapDeltaX == null || Math.abs(diff) < Math.abs(snapDeltaX))) {
                snapDeltaX = diff;
                guideXmm = pair[1];
            }
        }
        double[][] verticalTargets = {
                {top, 0}, {centerY, labelSize.height() / 2}, {bottom, labelSize.height()}};
        for (double[] pair : verticalTargets) {
            double diff = pair[1] - pair[0];
            if (Math.abs(diff) <= toleranceMm
                    && (snapDeltaY == null || Math.abs(diff) < Math.abs(snapDeltaY))) {
                snapDeltaY = diff;
                guideYmm = pair[1];
            }
        }
        for (LabelElement other : renderedTemplate.elements()) {
            // Selected elements move with the drag, so they are skipped as targets; otherwise the
            // element would align to itself.
            if (session.selection().contains(other.frame().id())) {
                continue;
            }
            RectMm b = other.frame().bounds();
            for (double[] pair : new double[][]{
                    {left, b.x()}, {centerX, b.x() + b.width() / 2.0}, {right, b.x() + b.width()}}) {
                double diff = pair[1] - pair[0];
                if (Math.abs(diff) <= toleranceMm
                        && (snapDeltaX == null || Math.abs(diff) < Math.abs(snapDeltaX))) {
                    snapDeltaX = diff;
                    guideXmm = pair[1];
                }
            }
            for (double[] pair : new double[][]{
                    {top, b.y()}, {centerY, b.y() + b.height() / 2.0}, {bottom, b.y() + b.height()}}) {
                double diff = pair[1] - pair[0];
                if (Math.abs(diff) <= toleranceMm
                        && (snapDeltaY == null || Math.abs(diff) < Math.abs(snapDeltaY))) {
                    snapDeltaY = diff;
                    guideYmm = pair[1];
                }
            }
        }
        if (snapDeltaX != null) {
            // The snap is added after the grid rounding, so the committed delta can fall off the
            // grid in order to line up with a guide.
            currentDeltaX += snapDeltaX;
            double x = guideXmm * pixelsPerMm();
            verticalGuide.setStartX(x);
            verticalGuide.setEndX(x);
            verticalGuide.setStartY(0);
            // The guide spans the canvas's full height, at the target line converted back to
            // pixels.
            verticalGuide.setEndY(getHeight());
            verticalGuide.setVisible(true);
        }
        if (snapDeltaY != null) {
            currentDeltaY += snapDeltaY;
            double y = guideYmm * pixelsPerMm();
            horizontalGuide.setStartY(y);
            horizontalGuide.setEndY(y);
            horizontalGuide.setStartX(0);
            horizontalGuide.setEndX(getWidth());
            horizontalGuide.setVisible(true);
        }
    }

    private void installResizeHandlers(StackPane wrapper, Region handle, LabelElement element) {
        // Single-slot arrays let the three lambdas share mutable state. A null start means no
        // resize is in progress, either because none began or because the element is locked.
        RectMm[] start = new RectMm[1];
        double[] mouse = new double[2];
        handle.setOnMousePressed(event -> {
            if (element.frame().locked()) {
                return;
            }
            // Pressing the handle makes this element the only one selected, since the resize
            // applies to it alone.
            session.select(element.frame().id(), false);
            start[0] = element.frame().bounds();
            mouse[0] = event.getSceneX();
            mouse[1] = event.getSceneY();
            event.consume();
        });
        handle.setOnMouseDragged(event -> {
            if (start[0] == null) {
                return;
            }
            // Size changes are snapped like moves, then held at no less than 2 mm. For example, a
            // 3 mm width dragged 8 px left at zoom 1 becomes 1 mm and is raised to 2.
            double width = Math.max(2, start[0].width()
                    + snapDelta((event.getSceneX() - mouse[0]) / pixelsPerMm()));
            double height = Math.max(2, start[0].height()
                    + snapDelta((event.getSceneY() - mouse[1]) / pixelsPerMm()));
            // During the drag, only the view's size changes, anchored at its top-left; the session
            // is not touched yet.
            wrapper.setPrefSize(width * pixelsPerMm(), height * pixelsPerMm());
            wrapper.autosize();
            event.consume();
        });
        handle.setOnMouseReleased(event -> {
            if (start[0] != null) {
                // The final size is read back from the view in mm, and the x and y recorded at the
                // press are kept, so a resize only moves the right and bottom edges.
                double width = wrapper.getPrefWidth() / pixelsPerMm();
                double height = wrapper.getPrefHeight() / pixelsPerMm();
                session.resize(element.frame().id(),
                        new RectMm(start[0].x(), start[0].y(), width, height));
                start[0] = null;
            }
            event.consume();
        });
    }

    private void selectElementsInRubberBand(boolean additive) {
        // Bounds in the parent include each view's rotation, so a rotated element counts when its
        // rotated box touches the band.
        Bounds band = rubberBand.getBoundsInParent();
        List<UUID> matched = elementViews.entrySet().stream()
                .filter(entry -> entry.getValue().getBoundsInParent().intersects(band))
                .map(Map.Entry::getKey)
                .toList();
        // Without Ctrl, the band replaces the selection; with Ctrl, it adds to it, and ids that
        // are already selected are skipped, so the additive select never toggles them off.
        if (!additive) {
            session.clearSelection();
        }
        Set<UUID> alreadySelected = session.selection();
        for (UUID id : matched) {
            if (!alreadySelected.contains(id)) {
                session.select(id, true);
            }
        }
    }

    private void refreshSelectionStyles() {
        elementViews.forEach((id, view) -> {
            boolean selected = session.selection().contains(id);
            // The check prevents the style class from being added twice to a view that is already
            // selected.
            if (selected && !view.getStyleClass().contains("selected-element")) {
                view.getStyleClass().add("selected-element");
            }
            if (!selected) {
                view.getStyleClass().remove("selected-element");
            }
            // Only selected views can take the focus. Each selected view asks for it in turn, so
            // the last one in the map's order ends up focused.
            view.setFocusTraversable(selected);
            if (selected) {
                view.requestFocus();
            }
        });
    }

    private void handleKeyPressed(KeyEvent event) {
        // Shift is excluded here so that Ctrl+Shift+Z falls through to the redo branch below.
        if (event.isControlDown() && !event.isShiftDown() && event.getCode() == KeyCode.Z) {
            session.undo();
            event.consume();
            return;
        }
        if (event.isControlDown() && (event.getCode() == KeyCode.Y
                || (event.isShiftDown() && event.getCode() == KeyCode.Z))) {
            session.redo();
            event.consume();
            return;
        }
        // Delete and Backspace need no modifier; they act on whatever is selected.
        if (event.getCode() == KeyCode.DELETE || event.getCode() == KeyCode.BACK_SPACE) {
            session.deleteSelected();
            event.consume();
            return;
        }
        if (event.isControlDown() && event.getCode() == KeyCode.C) {
            session.copySelected();
            event.consume();
            return;
        }
        if (event.isControlDown() && event.getCode() == KeyCode.V) {
            session.pasteClipboard();
            event.consume();
            return;
        }
        if (event.isControlDown() && event.getCode() == KeyCode.X) {
            session.copySelected();
            session.deleteSelected();
            event.consume();
            return;
        }
        if (event.isControlDown() && event.getCode() == KeyCode.D) {
            session.duplicateSelected(2);
            event.consume();
            return;
        }
        if (event.isControlDown() && event.getCode() == KeyCode.A) {
            session.selectAll();
            event.consume();
            return;
        }
        // Arrow keys nudge by 0.1 mm, or by 1.0 mm with Shift, without grid snapping.
        double step = event.isShiftDown() ? 1.0 : 0.1;
        switch (event.getCode()) {
            case LEFT -> session.moveSelected(-step, 0);
            case RIGHT -> session.moveSelected(step, 0);
            case UP -> session.moveSelected(0, -step);
            case DOWN -> session.moveSelected(0, step);
            // Other keys are left unconsumed so they still reach the focused node.
            default -> {
                return;
            }
        }
        event.consume();
    }

    private double snapDelta(double value) {
        if (!snapEnabled) {
            return value;
        }
        // Rounds to the nearest whole multiple of the grid, with halves rounding up. For example,
        // with a 0.5 mm grid, 1.3 mm becomes round(2.6) × 0.5 = 1.5 mm.
        return Math.round(value / gridMm) * gridMm;
    }
}
