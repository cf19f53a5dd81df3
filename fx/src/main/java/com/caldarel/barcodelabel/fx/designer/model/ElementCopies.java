/*
 * Produces edited copies of immutable label elements. Each method rebuilds the ElementFrame or the
 * element with one aspect replaced. withFrame recreates an element of the same type and carries
 * over all of its type-specific fields. Content, text-style and image edits return elements of
 * other types unchanged. duplicate gives the copy a new random id and a " copy" name suffix.
 */
package com.caldarel.barcodelabel.fx.designer.model;

import com.caldarel.barcodelabel.model.element.BarcodeElement;
import com.caldarel.barcodelabel.model.element.ElementFrame;
import com.caldarel.barcodelabel.model.element.ImageElement;
import com.caldarel.barcodelabel.model.element.ImageFit;
import com.caldarel.barcodelabel.model.element.LabelElement;
import com.caldarel.barcodelabel.model.element.ShapeElement;
import com.caldarel.barcodelabel.model.element.TextAlignment;
import com.caldarel.barcodelabel.model.element.TextElement;
import com.caldarel.barcodelabel.model.geometry.RectMm;

import java.util.UUID;

/** Helpers that return edited copies of immutable elements. */
public final class ElementCopies {
    private ElementCopies() {}

    public static LabelElement withBounds(LabelElement element, RectMm bounds) {
        // Only the bounds change. The id, name, z-index, rotation, visibility and lock state are
        // kept.
        return withFrame(element, copyFrame(element.frame(), element.frame().id(), bounds, element.frame().name(), element.frame().zIndex()));
    }

    public static LabelElement withFrame(LabelElement element, ElementFrame frame) {
        // This switch has no default branch, so a new element type needs its own branch here.
        return switch (element) {
            case TextElement value -> new TextElement(frame, value.textTemplate(), value.fontFamily(),
                    value.fontSizePoints(), value.color(), value.bold(), value.italic(), value.alignment());
            case BarcodeElement value -> new BarcodeElement(frame, value.dataTemplate(), value.symbology(),
                    value.moduleWidthMm(), value.quietZoneMm(), value.showHumanReadableText());
            case ImageElement value -> new ImageElement(frame, value.source(), value.fit());
            case ShapeElement value -> new ShapeElement(frame, value.shapeType(), value.strokeColor(),
                    value.fillColor(), value.strokeWidthMm());
        };
    }

    /**
     * The copy keeps the rotation, visibility and lock state. Its id is new, so it never collides
     * with the original. For example, "Logo" becomes "Logo copy", and a second duplicate becomes
     * "Logo copy copy".
     */
    public static LabelElement duplicate(LabelElement element, RectMm bounds, int zIndex) {
        ElementFrame source = element.frame();
        return withFrame(element, copyFrame(source, UUID.randomUUID(), bounds, source.name() + " copy", zIndex));
    }

    /**
     * For text this replaces the text template, and for barcodes the data template. Images and
     * shapes are returned as they are.
     */
    public static LabelElement withContent(LabelElement element, String content) {
        return switch (element) {
            case TextElement value -> new TextElement(value.frame(), content, value.fontFamily(),
                    value.fontSizePoints(), value.color(), value.bold(), value.italic(), value.alignment());
            case BarcodeElement value -> new BarcodeElement(value.frame(), content, value.symbology(),
                    value.moduleWidthMm(), value.quietZoneMm(), value.showHumanReadableText());
            default -> element;
        };
    }

    /**
     * The parameters come as locked then visible, while the ElementFrame constructor takes visible
     * then locked. Keep this order when editing.
     */
    public static LabelElement withLockedVisible(LabelElement element, boolean locked, boolean visible) {
        ElementFrame old = element.frame();
        ElementFrame frame = new ElementFrame(old.id(), old.name(), old.bounds(), old.rotationDegrees(),
                old.zIndex(), visible, locked);
        return withFrame(element, frame);
    }
    public static LabelElement withRotation(LabelElement element, double degrees) {
        ElementFrame old = element.frame();
        ElementFrame frame = new ElementFrame(old.id(), old.name(), old.bounds(), degrees, old.zIndex(), old.visible(), old.locked());
        return withFrame(element, frame);
    }
    public static LabelElement withZIndex(LabelElement element, int zIndex) {
        ElementFrame old = element.frame();
        ElementFrame frame = new ElementFrame(old.id(), old.name(), old.bounds(), old.rotationDegrees(), zIndex, old.visible(), old.locked());
        return withFrame(element, frame);
    }
    public static LabelElement withTextStyle(LabelElement element, String fontFamily, double fontSizePoints, String color, boolean bold, boolean italic, TextAlignment alignment) {
        if (element instanceof TextElement value)
            return new TextElement(value.frame(), value.textTemplate(), fontFamily, fontSizePoints, color, bold, italic, alignment);
        return element;
    }
    public static LabelElement withImage(LabelElement element, String source, ImageFit fit) {
        if (element instanceof ImageElement value)
            return new ImageElement(value.frame(), source, fit);
        return element;
    }

    /**
     * The id, name, bounds and z-index come from the arguments. The rotation, visibility and lock
     * state come from the source frame.
     */
    private static ElementFrame copyFrame(ElementFrame source, UUID id, RectMm bounds, String name, int zIndex) {
        return new ElementFrame(id, name, bounds, source.rotationDegrees(), zIndex, source.visible(), source.locked());
    }
}
