/*
 * Holds the label designer's editing state: the current template, an ordered selection of element
 * ids, a clipboard and undo/redo stacks. Every template change goes through apply, which runs a
 * function on the current template and drops the result if the element list is unchanged;
 * otherwise it records a before/after snapshot, clears redo and notifies listeners. Per-element
 * edits go through updateOne or updateSelected, which rebuild matching elements with
 * ElementCopies, and geometry passes through fit to keep rectangles on the label. Selection
 * changes are not recorded in history.
 */
package com.caldarel.barcodelabel.fx.designer.model;

import com.caldarel.barcodelabel.model.LabelTemplate;
import com.caldarel.barcodelabel.model.element.ImageFit;
import com.caldarel.barcodelabel.model.element.LabelElement;
import com.caldarel.barcodelabel.model.element.TextAlignment;
import com.caldarel.barcodelabel.model.geometry.DimensionsMm;
import com.caldarel.barcodelabel.model.geometry.RectMm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

/**
 * Designer editing state. Every mutation creates a complete template snapshot for undo and redo;
 * selection and clipboard are kept alongside the template.
 */
public final class TemplateEditSession {
    private LabelTemplate template;
    /**
     * Insertion order is kept so primarySelection returns the earliest-selected id still present.
     */
    private final LinkedHashSet<UUID> selection = new LinkedHashSet<>();
    /**
     * Both deques act as stacks through push, peek and pop, so the head is the most recent entry.
     */
    private final Deque<HistoryEntry> undo = new ArrayDeque<>(), redo = new ArrayDeque<>();
    /**
     * A copy-on-write list lets a listener add or remove listeners while notifyListeners is
     * iterating.
     */
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    /**
     * Holds the elements as captured by copySelected; pasting never changes it, so one copy can be
     * pasted many times.
     */
    private List<LabelElement> clipboard = List.of();

    public TemplateEditSession(LabelTemplate template) { this.template = Objects.requireNonNull(template, "template"); }

    public LabelTemplate template() { return template; }
    /**
     * Returns an unmodifiable copy that does not keep selection order; callers needing the first
     * id use primarySelection.
     */
    public Set<UUID> selection() { return Set.copyOf(selection); }
    public UUID primarySelection() { return selection.isEmpty() ? null : selection.getFirst(); }
    public boolean canUndo() { return !undo.isEmpty(); }
    public boolean canRedo() { return !redo.isEmpty(); }
    public String undoDescription() { return canUndo() ? undo.peek().description() : ""; }
    public String redoDescription() { return canRedo() ? redo.peek().description() : ""; }
    public EditAction undoAction() { return canUndo() ? undo.peek().action() : null; }
    public EditAction redoAction() { return canRedo() ? redo.peek().action() : null; }
    public void addListener(Runnable listener) { listeners.add(Objects.requireNonNull(listener)); }
    public void removeListener(Runnable listener) { listeners.remove(listener); }

    /**
     * Non-additive selection replaces the set with id. Additive selection toggles id, so selecting
     * A then B additively and then A additively again leaves only B. A null id with additive false
     * clears the selection.
     */
    public void select(UUID id, boolean additive) {
        if (!additive) selection.clear();
        if (id != null) { if (additive && selection.contains(id)) selection.remove(id); else selection.add(id); }
        notifyListeners();
    }
    public void clearSelection() { select(null, false); }
    public void selectAll() {
        selection.clear(); template.elements().forEach(e -> selection.add(e.frame().id())); notifyListeners();
    }
    /**
     * A linear scan that returns null for an unknown or null id.
     */
    public LabelElement find(UUID id) {
        return template.elements().stream().filter(e -> e.frame().id().equals(id)).findFirst().orElse(null);
    }

    public void addElement(LabelElement element) {
        apply(EditAction.ADD, "Add " + element.frame().name(), current -> {
            var list = new ArrayList<>(current.elements()); list.add(element); return current.withElements(list);
        });
        // The selection changes after apply has already notified, so listeners run a second time
        // to see the new selection.
        selection.clear(); selection.add(element.frame().id()); notifyListeners();
    }

    public void deleteSelected() {
        // The ids are copied before the filter runs. If none match an element, the list is
        // unchanged and apply records nothing, but the selection is still cleared.
        if (selection.isEmpty()) return; Set<UUID> removed = Set.copyOf(selection);
        apply(EditAction.DELETE, "Delete elements", cur -> cur.withElements(cur.elements().stream()
            .filter(e -> !removed.contains(e.frame().id())).toList()));
        selection.clear(); notifyListeners();
    }

    public void duplicateSelected(double offset) {
        // Copies stack above every existing element, with z values counting up in template order.
        // For example, with z values 2 and 7 and two selected elements, the copies get 8 and 9. An
        // empty template starts at 1.
        if (selection.isEmpty()) return; int z = template.elements().stream().mapToInt(e->e.frame().zIndex()).max().orElse(0)+1;
        List<LabelElement> copies = new ArrayList<>();
        for (LabelElement e : template.elements()) if (selection.contains(e.frame().id())) {
            // The shift applies to both axes before fit clamps it, so an element already at the
            // label edge can land on top of its original.
            RectMm b = e.frame().bounds(); RectMm moved = fit(new RectMm(b.x()+offset, b.y()+offset, b.width(), b.height()));
            copies.add(ElementCopies.duplicate(e, moved, z++));
        }
        apply(EditAction.DUPLICATE, "Duplicate elements", cur -> { var list = new ArrayList<>(cur.elements()); list.addAll(copies); return cur.withElements(list); });
        selection.clear(); copies.forEach(c -> selection.add(c.frame().id())); notifyListeners();
    }

    public void copySelected() {
        if (selection.isEmpty()) return;
        // Elements are kept in template order, not selection order. Copying adds no history entry
        // and calls no listeners.
        clipboard = template.elements().stream().filter(e -> selection.contains(e.frame().id())).toList();
    }
    public boolean hasClipboard() { return !clipboard.isEmpty(); }
    public void pasteClipboard() {
        // Like duplicateSelected, pasted elements get z values above the current maximum.
        if (clipboard.isEmpty()) return; int z = template.elements().stream().mapToInt(e->e.frame().zIndex()).max().orElse(0)+1;
        List<LabelElement> pasted = new ArrayList<>();
        for (LabelElement e : clipboard) {
            // The offset is a fixed 5 mm from the copied positions, so repeated pastes land in the
            // same place.
            RectMm b = e.frame().bounds(); pasted.add(ElementCopies.duplicate(e, fit(new RectMm(b.x()+5, b.y()+5, b.width(), b.height())), z++));
        }
        apply(EditAction.PASTE, "Paste elements", cur -> { var list = new ArrayList<>(cur.elements()); list.addAll(pasted); return cur.withElements(list); });
        selection.clear(); pasted.forEach(e -> selection.add(e.frame().id())); notifyListeners();
    }

    public void moveSelected(double dx, double dy) {
        // Locked elements come back unchanged. If every selected element is locked, the list stays
        // equal and no history entry is made.
        if (selection.isEmpty() || (dx == 0 && dy == 0)) return;
        updateSelected(EditAction.MOVE, "Move elements", e -> {
            if (e.frame().locked()) return e; RectMm b=e.frame().bounds(); return ElementCopies.withBounds(e, fit(new RectMm(b.x()+dx,b.y()+dy,b.width(),b.height())));
        });
    }
    /**
     * Locked elements are left as they are, while setBounds below applies the new bounds
     * regardless of the locked flag.
     */
    public void resize(UUID id, RectMm bounds) { updateOne(id, EditAction.RESIZE, "Resize element", e -> e.frame().locked()? e : ElementCopies.withBounds(e, fit(bounds))); }
    public void setBounds(UUID id, RectMm bounds) { updateOne(id, EditAction.CHANGE_BOUNDS, "Change bounds", e -> ElementCopies.withBounds(e, fit(bounds))); }
    public void setContent(UUID id, String content) { updateOne(id, EditAction.CHANGE_CONTENT, "Change content", e -> ElementCopies.withContent(e, content)); }
    public void setLockedVisible(UUID id, boolean locked, boolean visible) { updateOne(id, EditAction.CHANGE_STATE, "Change element state", e -> ElementCopies.withLockedVisible(e, locked, visible)); }
    public void setRotation(UUID id, double rotation) { updateOne(id, EditAction.ROTATE, "Rotate element", e -> ElementCopies.withRotation(e, rotation)); }
    public void setTextStyle(UUID id, String family, double size, String color, boolean bold, boolean italic, TextAlignment alignment) {
        updateOne(id, EditAction.CHANGE_TEXT_STYLE, "Change text style", e -> ElementCopies.withTextStyle(e, family, size, color, bold, italic, alignment));
    }
    public void setImage(UUID id, String source, ImageFit fit) { updateOne(id, EditAction.CHANGE_IMAGE, "Change image", e -> ElementCopies.withImage(e, source, fit)); }

    public void bringToFront(UUID id) {
        // Only the target's z changes, to one above the maximum. With z values 1, 3 and 5, the
        // element at 3 becomes 6.
        LabelElement e = find(id); if (e == null) return; int max = template.elements().stream().mapToInt(x->x.frame().zIndex()).max().orElse(0);
        if (e.frame().zIndex() >= max) return; updateOne(id, EditAction.BRING_TO_FRONT, "Bring to front", x -> ElementCopies.withZIndex(x, max+1));
    }
    public void sendToBack(UUID id) {
        // The new z is one below the minimum and may go negative: a minimum of 0 gives -1.
        LabelElement e = find(id); if (e == null) return; int min = template.elements().stream().mapToInt(x->x.frame().zIndex()).min().orElse(0);
        if (e.frame().zIndex() <= min) return; updateOne(id, EditAction.SEND_TO_BACK, "Send to back", x -> ElementCopies.withZIndex(x, min-1));
    }
    public void bringForward(UUID id) {
        LabelElement e = find(id); if (e==null) return; int z=e.frame().zIndex();
        // The neighbour is the element with the smallest z strictly above this one, so elements
        // sharing this z are not candidates.
        LabelElement other = template.elements().stream().filter(x->x.frame().zIndex()>z).min((a,b)->Integer.compare(a.frame().zIndex(),b.frame().zIndex())).orElse(null);
        if (other==null) return; swapZIndex(id,z,other.frame().id(),other.frame().zIndex(),EditAction.BRING_FORWARD,"Bring forward");
    }
    public void sendBackward(UUID id) {
        LabelElement e = find(id); if (e==null) return; int z=e.frame().zIndex();
        LabelElement other = template.elements().stream().filter(x->x.frame().zIndex()<z).max((a,b)->Integer.compare(a.frame().zIndex(),b.frame().zIndex())).orElse(null);
        if (other==null) return; swapZIndex(id,z,other.frame().id(),other.frame().zIndex(),EditAction.SEND_BACKWARD,"Send backward");
    }
    /**
     * Both elements are updated in one operation, so a single undo restores both z values.
     */
    private void swapZIndex(UUID a, int az, UUID b, int bz, EditAction action, String description) {
        apply(action,description,cur -> cur.withElements(cur.elements().stream().map(e -> {
            if (e.frame().id().equals(a)) return ElementCopies.withZIndex(e,bz); if (e.frame().id().equals(b)) return ElementCopies.withZIndex(e,az); return e;
        }).toList()));
    }

    public void align(EditorAlignment alignment) {
        if (selection.isEmpty()) return; List<LabelElement> selected = template.elements().stream().filter(e->selection.contains(e.frame().id())).toList();
        // With one element selected, alignment targets the label page. With several, it targets
        // the bounding box of the selection. Example: selected spans of x 10–30 and 40–70 give
        // right = 70, so right-aligning the 20 mm-wide element moves it to x = 50.
        DimensionsMm labelSize = template.page().labelSize(); boolean alignPage = selected.size() == 1;
        double left = alignPage ? 0 : selected.stream().mapToDouble(e->e.frame().bounds().x()).min().orElse(0);
        double right = alignPage ? labelSize.width() : selected.stream().mapToDouble(e->e.frame().bounds().x()+e.frame().bounds().width()).max().orElse(0);
        double top = alignPage ? 0 : selected.stream().mapToDouble(e->e.frame().bounds().y()).min().orElse(0);
        double bottom = alignPage ? labelSize.height() : selected.stream().mapToDouble(e->e.frame().bounds().y()+e.frame().bounds().height()).max().orElse(0);
        updateSelected(EditAction.ALIGN, "Align " + alignment, e -> {
            // The default branches keep the other axis, so a horizontal alignment leaves y
            // untouched and a vertical one leaves x. Locked flags are not checked here.
            RectMm b = e.frame().bounds(); double x = switch(alignment){ case LEFT->left; case RIGHT->right-b.width(); case HORIZONTAL_CENTER->(left+right-b.width())/2;default->b.x();};
            double y = switch(alignment){ case TOP->top; case BOTTOM->bottom-b.height(); case VERTICAL_CENTER->(top+bottom-b.height())/2;default->b.y();};
            return ElementCopies.withBounds(e, fit(new RectMm(x,y,b.width(),b.height())));
        });
    }

    /**
     * The restored snapshot may lack selected elements, for example after undoing an add, so the
     * selection is pruned before listeners run.
     */
    public void undo() { if (undo.isEmpty()) return; HistoryEntry e=undo.pop(); redo.push(e); template=e.before(); pruneSelection(); notifyListeners(); }
    public void redo() { if (redo.isEmpty()) return; HistoryEntry e=redo.pop(); undo.push(e); template=e.after(); pruneSelection(); notifyListeners(); }

    private void updateSelected(EditAction action, String description, UnaryOperator<LabelElement> update) {
        // The ids are copied so the operation works on the selection as it was at call time.
        Set<UUID> ids = Set.copyOf(selection); apply(action,description,cur->cur.withElements(cur.elements().stream().map(e->ids.contains(e.frame().id())?update.apply(e):e).toList()));
    }
    private void updateOne(UUID id, EditAction action, String description, UnaryOperator<LabelElement> update) {
        // An id matching no element leaves the list equal, so apply records nothing.
        if (id==null) return; apply(action,description,cur->cur.withElements(cur.elements().stream().map(e->e.frame().id().equals(id)?update.apply(e):e).toList()));
    }
    private void apply(EditAction action, String description, UnaryOperator<LabelTemplate> operation) {
        // Only the element lists are compared by their equals. An edit producing equal elements
        // leaves the template, both stacks and listeners untouched, and the operation must not
        // return null.
        LabelTemplate before=template; LabelTemplate after=Objects.requireNonNull(operation.apply(before));
        if (before.elements().equals(after.elements())) return; template=after; undo.push(new HistoryEntry(action,description,before,after)); redo.clear(); notifyListeners();
    }
    private RectMm fit(RectMm requested) {
        // Size is clamped to the label first, then position. Example: on a 100×50 label, a request
        // of x 90, y -3, w 30, h 60 becomes x 70, y 0, w 30, h 50.
        DimensionsMm size=template.page().labelSize(); double width=Math.min(requested.width(),size.width()); double height=Math.min(requested.height(),size.height());
        double x=Math.max(0,Math.min(requested.x(),size.width()-width)); double y=Math.max(0,Math.min(requested.y(),size.height()-height)); return new RectMm(x,y,width,height);
    }
    /**
     * Drops ids that no longer exist in the current template and keeps the order of the rest.
     */
    private void pruneSelection() { var ids=template.elements().stream().map(e->e.frame().id()).collect(Collectors.toSet()); selection.retainAll(ids); }
    /**
     * Listeners run synchronously on the calling thread, in registration order.
     */
    private void notifyListeners() { listeners.forEach(Runnable::run); }
    /**
     * Both snapshots are stored, so undo and redo only switch the template reference and never
     * recompute an edit.
     */
    private record HistoryEntry(EditAction action, String description, LabelTemplate before, LabelTemplate after) {}
}
