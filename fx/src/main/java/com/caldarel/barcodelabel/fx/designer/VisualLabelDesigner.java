/*
 * Wraps a LabelDesignerPane as its centre node and forwards template access, saving and the
 * language to it. A mouse-press filter on the pane skips presses that land inside text fields or
 * combo boxes. For other presses it later moves keyboard focus to the node styled as the selected
 * element. Without this, focus could stay on whatever control was clicked.
 */
package com.caldarel.barcodelabel.fx.designer;

import com.caldarel.barcodelabel.fx.i18n.UiLanguage;
import com.caldarel.barcodelabel.model.LabelTemplate;

import java.io.IOException;
import java.nio.file.Path;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.scene.Node;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;

/** Embeddable visual designer with template getter/setter and file export. */
public final class VisualLabelDesigner extends BorderPane {
    private final LabelDesignerPane delegate;

    public VisualLabelDesigner() {
        this(new LabelDesignerPane());
    }
    public VisualLabelDesigner(LabelTemplate template) {
        this(new LabelDesignerPane(template));
    }

    public VisualLabelDesigner(LabelTemplate template, UiLanguage language) {
        this(new LabelDesignerPane(template, language));
    }

    private VisualLabelDesigner(LabelDesignerPane delegate) {
        this.delegate = delegate;
        setCenter(delegate);
        // As a filter, this sees each press before the pane's children handle it.
        delegate.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
            if (isTypedInto(event.getPickResult().getIntersectedNode())) return;
            // Deferred so that the lookup runs after this press has been dispatched and any
            // handlers it triggers have marked the new selection.
            Platform.runLater(() -> {
                Node selected = delegate.lookup(".selected-element");
                if (selected != null) selected.requestFocus();
            });
        });
    }

    /**
     * Walks from the picked node up through its parents. It returns true if any of them accepts
     * typed input, and false for a null node or when the root is reached.
     */
    static boolean isTypedInto(Node node) {
        for (Node current = node; current != null; current = current.getParent())
            if (current instanceof TextInputControl || current instanceof ComboBoxBase) return true;
        return false;
    }
    /**
     * The rest of the methods forward to the wrapped pane, which holds the template state.
     */
    public LabelTemplate getTemplate() { return delegate.getTemplate(); }
    public void setTemplate(LabelTemplate value) { delegate.setTemplate(value); }
    public ReadOnlyObjectProperty<LabelTemplate> templateProperty() { return delegate.templateProperty(); }
    public void save(Path path) throws IOException { delegate.save(path); }
    public LabelDesignerPane editorPane() { return delegate; }
    public UiLanguage language() { return delegate.language(); }
}
