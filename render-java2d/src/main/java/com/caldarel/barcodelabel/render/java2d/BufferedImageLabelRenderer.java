/*
 * Draws a whole label template into an ARGB image at the request's dpi. render first fills
 * template fields when data is present. It then allocates an image the size of the label, paints
 * it white and draws each visible element in z-index order. Each element gets its own child
 * Graphics2D, rotated about its centre and clipped to its frame, then goes to a text, barcode,
 * shape or image routine. Checked RenderExceptions raised inside the stream are tunnelled out in
 * an unchecked wrapper and rethrown as the original.
 */
package com.caldarel.barcodelabel.render.java2d;

import com.caldarel.barcodelabel.data.MissingFieldPolicy;
import com.caldarel.barcodelabel.data.TemplateFieldResolver;
import com.caldarel.barcodelabel.model.LabelTemplate;
import com.caldarel.barcodelabel.model.color.LabelColors;
import com.caldarel.barcodelabel.model.element.BarcodeElement;
import com.caldarel.barcodelabel.model.element.ImageElement;
import com.caldarel.barcodelabel.model.element.ImageFit;
import com.caldarel.barcodelabel.model.element.LabelElement;
import com.caldarel.barcodelabel.model.element.ShapeElement;
import com.caldarel.barcodelabel.model.element.ShapeType;
import com.caldarel.barcodelabel.model.element.TextElement;
import com.caldarel.barcodelabel.model.geometry.DimensionsMm;
import com.caldarel.barcodelabel.model.geometry.RectMm;
import com.caldarel.barcodelabel.model.unit.UnitConversions;
import com.caldarel.barcodelabel.render.LabelRenderer;
import com.caldarel.barcodelabel.render.RenderException;
import com.caldarel.barcodelabel.render.RenderRequest;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.text.AttributedString;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.imageio.ImageIO;

/**
 * Renders a complete label into an ARGB {@link BufferedImage}.
 */
public final class BufferedImageLabelRenderer implements LabelRenderer<BufferedImage> {

    /**
     * Used for every barcode element; it receives the element and dpi and derives the frame size
     * itself.
     */
    private final BarcodeRasterizer barcodeRasterizer;
    /**
     * Fills template fields from the request data before drawing.
     */
    private final TemplateFieldResolver fieldResolver;

    /**
     * The standard composite tries Barcode4J first, then ZXing.
     */
    public BufferedImageLabelRenderer() {
        this(CompositeBarcodeRasterizer.standard(), new TemplateFieldResolver());
    }

    public BufferedImageLabelRenderer(BarcodeRasterizer barcodeRasterizer,
                                      TemplateFieldResolver fieldResolver) {
        this.barcodeRasterizer = Objects.requireNonNull(barcodeRasterizer, "barcodeRasterizer");
        this.fieldResolver = Objects.requireNonNull(fieldResolver, "fieldResolver");
    }

    @Override
    public BufferedImage render(RenderRequest request) throws RenderException {
        Objects.requireNonNull(request, "request");
        // With empty data the template is drawn as is; otherwise any missing field fails the
        // render.
        LabelTemplate template = resolveTemplate(request.template(), request.data());
        DimensionsMm labelSize = template.page().labelSize();
        // The label size is rounded up, unlike barcode boxes, so the image covers the whole label.
        // For example, 50 mm at 203 dpi is about 399.6 px, which becomes 400.
        int widthPx = positivePixels(labelSize.width(), request.dpi());
        int heightPx = positivePixels(labelSize.height(), request.dpi());
        var image = new BufferedImage(widthPx, heightPx, BufferedImage.TYPE_INT_ARGB);
        var graphics = image.createGraphics();
        try {
            configure(graphics);
            // The white fill gives an opaque background; without it, uncovered areas would stay
            // fully transparent.
            graphics.setColor(Color.WHITE);
            graphics.fillRect(0, 0, widthPx, heightPx);

            // The stream sort is stable, so elements with equal zIndex keep template order. Later
            // elements paint over earlier ones.
            template.elements().stream()
                    .filter(element -> element.frame().visible())
                    // Lambdas cannot propagate checked exceptions, so wrap once and rethrow it below.
                    .sorted(Comparator.comparingInt(element -> element.frame().zIndex()))
                    .forEach(element -> renderUnchecked(graphics, element, request.dpi()));
        } catch (UncheckedRenderException exception) {
            // Rethrows the original checked exception, so callers see RenderException and not the
            // wrapper. The finally block still disposes the graphics.
            throw exception.cause;
        } finally {
            graphics.dispose();
        }
        return image;
    }

    private LabelTemplate resolveTemplate(LabelTemplate template, Map<String, ?> data) {
        return data.isEmpty()
                ? template
                : fieldResolver.resolve(template, data, MissingFieldPolicy.FAIL);
    }

    /**
     * Bridges renderElement into the stream's forEach by wrapping its checked exception.
     */
    private void renderUnchecked(Graphics2D graphics, LabelElement element, double dpi) {
        try {
            renderElement(graphics, element, dpi);
        } catch (RenderException exception) {
            throw new UncheckedRenderException(exception);
        }
    }

    /**
     * Frame bounds are converted to floating-point pixels. Only the barcode and image positions
     * are rounded later.
     */
    private void renderElement(Graphics2D parent, LabelElement element, double dpi)
            throws RenderException {
        RectMm boundsMm = element.frame().bounds();
        double x = UnitConversions.mmToPixels(boundsMm.x(), dpi);
        double y = UnitConversions.mmToPixels(boundsMm.y(), dpi);
        double widthPx = UnitConversions.mmToPixels(boundsMm.width(), dpi);
        double heightPx = UnitConversions.mmToPixels(boundsMm.height(), dpi);

        // A child context keeps this element's rotation and clip from affecting later elements; it
        // is disposed in the finally block.
        var graphics = (Graphics2D) parent.create();
        try {
            // Rotation is about the frame centre and comes before clip, so the clip rectangle
            // turns with the element.
            if (element.frame().rotationDegrees() != 0.0) {
                graphics.rotate(Math.toRadians(element.frame().rotationDegrees()),
                        x + widthPx / 2.0, y + heightPx / 2.0);
            }
            graphics.clip(new Rectangle2D.Double(x, y, widthPx, heightPx));
            switch (element) {
                case TextElement text -> drawText(graphics, text, x, y, widthPx, heightPx, dpi);
                case BarcodeElement barcode -> drawBarcode(graphics, barcode, x, y, widthPx, heightPx, dpi);
                case ShapeElement shape -> drawShape(graphics, shape, x, y, widthPx, heightPx, dpi);
                case ImageElement image -> drawImage(graphics, image, x, y, widthPx, heightPx);
            }
        } finally {
            graphics.dispose();
        }
    }

    /**
     * Draws one line of text in the frame, horizontally aligned and vertically centred.
     */
    private void drawText(Graphics2D graphics, TextElement element,
                          double x, double y, double width, double height, double dpi) {
        // An empty text, such as an empty CSV cell, draws nothing; TextLayout refuses empty text.
        if (element.textTemplate().isEmpty()) {
            return;
        }
        var attributes = new HashMap<TextAttribute, Object>();
        attributes.put(TextAttribute.FAMILY, element.fontFamily());
        // Points become pixels: 12 pt at 300 dpi with 72 points per inch is 50 px.
        attributes.put(TextAttribute.SIZE, (float) (element.fontSizePoints() * dpi / UnitConversions.POINTS_PER_INCH));
        if (element.bold()) {
            attributes.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
        }
        if (element.italic()) {
            attributes.put(TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE);
        }
        // Characters the chosen family cannot show switch to Dialog, so they do not appear as
        // missing glyphs.
        AttributedString attributed = FontFallback.style(element.textTemplate(), attributes);
        var layout = new TextLayout(attributed.getIterator(), graphics.getFontRenderContext());
        // Text wider than the frame starts left of x when centred or right-aligned, and the clip
        // cuts both sides.
        float textX = switch (element.alignment()) {
            case LEFT -> (float) x;
            case CENTER -> (float) (x + (width - layout.getAdvance()) / 2.0);
            case RIGHT -> (float) (x + width - layout.getAdvance());
        };
        // The baseline centres the ink box vertically but never sits above the ascent, so the top
        // of the text is not clipped. For example, height 40, ascent 30 and descent 8 gives
        // (40+30−8)/2 = 31.
        float textY = (float) (y + Math.max(layout.getAscent(),
                (height + layout.getAscent() - layout.getDescent()) / 2.0));
        graphics.setColor(parseColor(element.color()));
        layout.draw(graphics, textX, textY);
    }

    private void drawBarcode(Graphics2D graphics, BarcodeElement element,
                             double x, double y, double width, double height, double dpi)
            throws RenderException {
        // Draw at native size with nearest-neighbour interpolation so the
        // provider's module grid is not resampled.
        var barcode = barcodeRasterizer.rasterize(element, dpi);
        // The native-size barcode is centred in the frame, rounded to whole pixels.
        int drawX = (int) Math.round(x + (width - barcode.getWidth()) / 2.0);
        int drawY = (int) Math.round(y + (height - barcode.getHeight()) / 2.0);
        // The previous interpolation hint is restored after drawing when one was set.
        var oldHint = graphics.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        graphics.drawImage(barcode, drawX, drawY, null);
        if (oldHint != null) {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, oldHint);
        }
    }

    /**
     * Builds the outline from the frame, fills it when needed, then strokes it.
     */
    private void drawShape(Graphics2D graphics, ShapeElement element,
                           double x, double y, double width, double height, double dpi) {
        double strokePx = UnitConversions.mmToPixels(element.strokeWidthMm(), dpi);
        // The stroke is at least 0.1 px, so a zero width still draws a hairline.
        graphics.setStroke(new BasicStroke((float) Math.max(strokePx, 0.1)));
        Shape shape = switch (element.shapeType()) {
            // A line runs diagonally from the frame's top-left to its bottom-right corner.
            case LINE -> new Line2D.Double(x, y, x + width, y + height);
            case RECTANGLE -> new Rectangle2D.Double(x, y, width, height);
            // The corner arc is 15% of the shorter side, so a 200×100 px frame gets 15 px arcs.
            case ROUNDED_RECTANGLE -> new RoundRectangle2D.Double(x, y, width, height,
                    Math.min(width, height) * 0.15, Math.min(width, height) * 0.15);
            case ELLIPSE -> new Ellipse2D.Double(x, y, width, height);
        };

        var fill = parseColor(element.fillColor());
        // Fill is skipped for lines and for fully transparent colours. The stroke is drawn after
        // the fill, so it stays on top.
        if (fill.getAlpha() > 0 && element.shapeType() != ShapeType.LINE) {
            graphics.setColor(fill);
            graphics.fill(shape);
        }
        graphics.setColor(parseColor(element.strokeColor()));
        graphics.draw(shape);
    }

    /**
     * Scales the decoded image by fit mode and centres it; overflow is clipped by the frame clip.
     */
    private void drawImage(Graphics2D graphics, ImageElement element,
                           double x, double y, double width, double height)
            throws RenderException {
        var source = readImage(element.source());
        double scaleX = width / source.getWidth();
        double scaleY = height / source.getHeight();
        double drawWidth;
        double drawHeight;
        if (element.fit() == ImageFit.STRETCH) {
            drawWidth = width;
            drawHeight = height;
        } else {
            // CONTAIN uses the smaller scale so the whole image shows; other non-stretch fits use
            // the larger one to cover the frame. For a 200×100 source in a 100×100 frame, CONTAIN
            // gives 100×50 at drawY +25, and the larger scale gives 200×100 at drawX −50.
            double scale = element.fit() == ImageFit.CONTAIN
                    ? Math.min(scaleX, scaleY)
                    : Math.max(scaleX, scaleY);
            drawWidth = source.getWidth() * scale;
            drawHeight = source.getHeight() * scale;
        }
        int drawX = (int) Math.round(x + (width - drawWidth) / 2.0);
        int drawY = (int) Math.round(y + (height - drawHeight) / 2.0);
        graphics.drawImage(source, drawX, drawY,
                (int) Math.round(drawWidth), (int) Math.round(drawHeight), null);
    }

    /**
     * file: URIs are resolved through Path; any other string is a filesystem path. ImageIO returns
     * null when no reader accepts the data, and that case is turned into an error. A malformed URI
     * raises IllegalArgumentException, which is also reported as RenderException.
     */
    private static BufferedImage readImage(String source) throws RenderException {
        try {
            BufferedImage image;
            if (source.startsWith("file:")) {
                image = ImageIO.read(Path.of(URI.create(source)).toFile());
            } else {
                image = ImageIO.read(new File(source));
            }
            if (image == null) {
                throw new IOException("unsupported or empty image");
            }
            return image;
        } catch (IOException | IllegalArgumentException exception) {
            throw new RenderException("Cannot read image: " + source, exception);
        }
    }

    /**
     * Child contexts from create start with these hints, so every element draws antialiased.
     */
    private static void configure(Graphics2D graphics) {
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY);
    }

    /**
     * Rounds up and keeps at least 1 px, since BufferedImage rejects zero dimensions.
     */
    private static int positivePixels(double millimetres, double dpi) {
        return Math.max(1, (int) Math.ceil(UnitConversions.mmToPixels(millimetres, dpi)));
    }

    /**
     * The true flag keeps the alpha byte, which drawShape reads to skip transparent fills.
     */
    static Color parseColor(String value) {
        return new Color(LabelColors.toArgbOrBlack(value), true);
    }

    /**
     * Keeps the typed cause so render can rethrow it unchanged.
     */
    private static final class UncheckedRenderException extends RuntimeException {
        private final RenderException cause;

        private UncheckedRenderException(RenderException cause) {
            super(cause);
            this.cause = cause;
        }
    }
}
