/*
 * Builds a JavaFX node for each label element, scaling its millimetre frame to screen pixels with
 * pixelsPerMm. create dispatches on the element's type to a text, barcode, shape or image builder
 * and makes the result mouse-transparent, so clicks pass through to whatever lies beneath it.
 * Barcodes are rasterized off-screen through the instance's rasterizer and then scaled to fit the
 * frame. Barcode and image failures become centred labels with error style classes. parseColor
 * turns the model's colour strings into JavaFX colours for text and shapes.
 */
package com.caldarel.barcodelabel.fx.designer;

import com.caldarel.barcodelabel.model.color.LabelColors;
import com.caldarel.barcodelabel.model.element.BarcodeElement;
import com.caldarel.barcodelabel.model.element.ImageElement;
import com.caldarel.barcodelabel.model.element.ImageFit;
import com.caldarel.barcodelabel.model.element.LabelElement;
import com.caldarel.barcodelabel.model.element.ShapeElement;
import com.caldarel.barcodelabel.model.element.ShapeType;
import com.caldarel.barcodelabel.model.element.TextElement;
import com.caldarel.barcodelabel.model.unit.UnitConversions;
import com.caldarel.barcodelabel.render.java2d.CompositeBarcodeRasterizer;

import java.awt.image.BufferedImage;
import java.io.File;

import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Ellipse;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

final class ElementViewFactory {
    /**
     * Millimetres in one typographic point, used to turn point font sizes into millimetres and
     * then into pixels.
     */
    private static final double MM_PER_POINT = UnitConversions.MILLIMETRES_PER_INCH / UnitConversions.POINTS_PER_INCH;
    private final CompositeBarcodeRasterizer barcodeRasterizer = CompositeBarcodeRasterizer.standard();

    /**
     * Width and height are the frame's millimetre size times pixelsPerMm. Each builder sizes its
     * node to these pixel dimensions.
     */
    Node create(LabelElement element, double pixelsPerMm) {
        double width = element.frame().bounds().width() * pixelsPerMm;
        double height = element.frame().bounds().height() * pixelsPerMm;
        Node content = switch (element) {
            case TextElement text -> textView(text, width, height, pixelsPerMm);
            case BarcodeElement barcode -> barcodeView(barcode, width, height);
            case ShapeElement shape -> shapeView(shape, width, height, pixelsPerMm);
            case ImageElement image -> imageView(image, width, height);
        };
        content.setMouseTransparent(true);
        return content;
    }

    /**
     * Converts points to millimetres, then to pixels at the current zoom, so text grows and
     * shrinks with the other elements.
     */
    static double fontPixels(double points, double pixelsPerMm) {
        return points * MM_PER_POINT * pixelsPerMm;
    }

    private Node textView(TextElement element, double width, double height, double pixelsPerMm) {
        Text text = new Text(element.textTemplate());
        text.getStyleClass().add("element-text");
        text.setFill(parseColor(element.color()));
        text.setFont(Font.font(element.fontFamily(), element.bold() ? FontWeight.BOLD : FontWeight.NORMAL,
                element.italic() ? FontPosture.ITALIC : FontPosture.REGULAR, fontPixels(element.fontSizePoints(), pixelsPerMm)));
        text.setTextOrigin(VPos.TOP);
        // Measured after the font and origin are set, because the layout bounds depend on both.
        // The measurement covers the whole string, which is positioned as one block.
        Bounds line = text.getLayoutBounds();
        // Horizontal placement within the frame. For example, CENTER with a 100 px frame and a 60
        // px text gives x = 20. Text wider than the frame gets a negative x under CENTER or RIGHT,
        // and the clip cuts off the overflow.
        double x = switch (element.alignment()) {
            case LEFT -> 0;
            case CENTER -> (width - line.getWidth()) / 2;
            case RIGHT -> width - line.getWidth();
        };
        text.setX(x);
        // Centres the text vertically. It is clamped at 0, so text taller than the frame starts at
        // the top and is clipped at the bottom.
        text.setY(Math.max(0, (height - line.getHeight()) / 2));
        Pane frame = new Pane(text);
        // The minimum, preferred and maximum sizes are pinned so the pane keeps the frame's size
        // and does not grow to fit long text. The clip then hides anything outside the frame.
        frame.setMinSize(0, 0);
        frame.setPrefSize(width, height);
        frame.setMaxSize(width, height);
        frame.setClip(new Rectangle(width, height));
        return frame;
    }

    private Node barcodeView(BarcodeElement element, double width, double height) {
        try {
            // The raster resolution is fixed, so the barcode's pixel grid is the same at every
            // zoom level. Each dimension is rounded to at least 1 px, so a zero-sized frame still
            // produces an image.
            double dpi = 150;
            int rasterWidth = Math.max(1, (int) Math.round(UnitConversions.mmToPixels(element.frame().bounds().width(), dpi)));
            int rasterHeight = Math.max(1, (int) Math.round(UnitConversions.mmToPixels(element.frame().bounds().height(), dpi)));
            BufferedImage buffered = barcodeRasterizer.rasterize(element, rasterWidth, rasterHeight, dpi);
            ImageView image = new ImageView(SwingFXUtils.toFXImage(buffered, null));
            image.setPreserveRatio(true);
            // Smoothing is off so the bar edges stay sharp when the raster is scaled to the
            // on-screen frame. Preserving the ratio keeps the bars undistorted.
            image.setSmooth(false);
            image.setFitWidth(width);
            image.setFitHeight(height);
            return image;
        } catch (Exception exception) {
            Label error = new Label(element.symbology() + "\n" + element.dataTemplate());
            error.setAlignment(Pos.CENTER);
            error.setPrefSize(width, height);
            error.getStyleClass().add("barcode-error");
            return error;
        }
    }

    private Node shapeView(ShapeElement element, double width, double height, double pixelsPerMm) {
        Shape shape = switch (element.shapeType()) {
            case RECTANGLE, ROUNDED_RECTANGLE -> {
                Rectangle rectangle = new Rectangle(width, height);
                if (element.shapeType() == ShapeType.ROUNDED_RECTANGLE) {
                    // The corner arcs are 20% of the shorter side. For example, a 50 × 20 px frame
                    // gets 4 px arcs.
                    rectangle.setArcWidth(Math.min(width, height) * 0.2);
                    rectangle.setArcHeight(Math.min(width, height) * 0.2);
                }
                yield rectangle;
            }
            case ELLIPSE -> new Ellipse(width / 2, height / 2, width / 2, height / 2);
            // A line runs diagonally from the frame's top-left corner to its bottom-right corner,
            // so the frame's width and height set its direction.
            case LINE -> new Line(0, 0, width, height);
        };
        shape.setFill(parseColor(element.fillColor()));
        shape.setStroke(parseColor(element.strokeColor()));
        // The stroke is kept at least 0.5 px wide, so a zero or tiny millimetre width still draws
        // a visible outline.
        shape.setStrokeWidth(Math.max(0.5, element.strokeWidthMm() * pixelsPerMm));
        Pane holder = new Pane(shape);
        holder.setPrefSize(width, height);
        return holder;
    }

    private Node imageView(ImageElement element, double width, double height) {
        try {
            // A source starting with "file:" is used as a URL as it is. Anything else is treated
            // as a file path and converted to a file URI. The true flag loads the image in the
            // background, so only construction errors reach the catch below.
            Image image = element.source().startsWith("file:") ? new Image(element.source(), true)
                    : new Image(new File(element.source()).toURI().toString(), true);
            ImageView view = new ImageView(image);
            view.setFitWidth(width);
            view.setFitHeight(height);
            // Every fit except STRETCH keeps the aspect ratio inside the frame. STRETCH fills the
            // frame on both axes.
            view.setPreserveRatio(element.fit() != ImageFit.STRETCH);
            return view;
        } catch (Exception exception) {
            Label placeholder = new Label("IMAGE");
            placeholder.setPrefSize(width, height);
            placeholder.setAlignment(Pos.CENTER);
            placeholder.getStyleClass().add("image-error");
            return placeholder;
        }
    }

    static Color parseColor(String value) {
        int argb = LabelColors.toArgbOrBlack(value);
        // Unpacks a 32-bit ARGB value. The unsigned shift keeps the alpha byte from
        // sign-extending. For example, 0x80FF0000 gives red 255, green 0, blue 0 and opacity
        // 128/255 ≈ 0.50.
        return Color.rgb((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, (argb >>> 24) / 255.0);
    }
}
