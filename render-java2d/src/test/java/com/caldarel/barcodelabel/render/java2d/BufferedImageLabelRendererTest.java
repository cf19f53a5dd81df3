/*
 * Checks that BufferedImageLabelRenderer turns a single-label template and a record map into an
 * image sized from the page and the DPI. It checks that shapes, text and barcodes are drawn from
 * the record's values, that a missing field or unencodable barcode data fails the render, that a
 * transparent fill leaves the inside white, and that hidden elements are left out. Results are
 * judged by sampling single pixels or by counting dark or blue pixels inside each element's
 * rectangle.
 */
package com.caldarel.barcodelabel.render.java2d;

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
import com.caldarel.barcodelabel.render.RenderException;
import com.caldarel.barcodelabel.render.RenderRequest;
import org.junit.jupiter.api.Test;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BufferedImageLabelRendererTest {

    /**
     * 254 / 25.4 gives exactly 10 px per mm, so every millimetre position in these tests times 10
     * is its pixel position.
     */
    private static final double DPI = 254; // 10 px per millimetre

    private static LabelTemplate template(LabelElement... elements) {
        // A single page with no insets makes the image exactly the 100 x 40 mm label, which is
        // 1000 x 400 px at this DPI.
        var page = new PageDefinition(PageMode.SINGLE, new DimensionsMm(100, 40), InsetsMm.ZERO,
                PageOrientation.PORTRAIT, null);
        return LabelTemplate.create("test", page, List.of(elements));
    }

    private static BarcodeElement barcode(Symbology symbology, RectMm bounds, String data) {
        return new BarcodeElement(ElementFrame.create("code", bounds, 1), data, symbology, 0.3, 0, false);
    }

    @Test
    void drawsTextBarcodesAndShapeFromRecordValues() throws RenderException {
        // The four elements do not overlap: a red box at 80 to 100 mm across, Code 128 over 0 to
        // 60 x 0 to 25 mm, a QR code over 70 to 95 x 15 to 40 mm, and blue text over 0 to 60 x 30
        // to 40 mm.
        var label = template(
                new ShapeElement(ElementFrame.create("box", new RectMm(80, 0, 20, 10), 0),
                        ShapeType.RECTANGLE, "#FF0000", "#FF0000", 0.2),
                new TextElement(ElementFrame.create("name", new RectMm(0, 30, 60, 10), 0),
                        "{{name}}", "Dialog", 20, "#0000FF", true, false, TextAlignment.LEFT),
                barcode(Symbology.CODE_128, new RectMm(0, 0, 60, 25), "{{sku}}"),
                barcode(Symbology.QR_CODE, new RectMm(70, 15, 25, 25), "{{sku}}"));

        BufferedImage image = new BufferedImageLabelRenderer()
                .render(new RenderRequest(label, Map.of("name", "Olive oil", "sku", "ABC-123"), DPI));

        assertEquals(1000, image.getWidth());
        assertEquals(400, image.getHeight());
        // (900, 50) is 90 mm, 5 mm, inside the box and away from its 0.2 mm stroke, so it must be
        // pure opaque red.
        assertEquals(0xFFFF0000, image.getRGB(900, 50), "rectangle fill");
        // The counting regions are the element bounds times 10: 0..600 x 0..250 px for Code 128,
        // 700..950 x 150..400 px for the QR code, and 0..600 x 300..400 px for the text.
        assertTrue(countDark(image, 0, 0, 600, 250) > 1000, "Code 128 bars");
        assertTrue(countDark(image, 700, 150, 250, 250) > 1000, "QR modules");
        assertTrue(countColoured(image, 0, 300, 600, 100) > 100, "text in blue");
        // 65 mm, 10 mm lies in the gap between the Code 128 bounds, which end at 60 mm, and the QR
        // code and box, which start at 70 and 80 mm.
        assertEquals(0xFFFFFFFF, image.getRGB(650, 100), "background stays white");
    }

    @Test
    void missingFieldAndUnencodableValueFailTheRender() {
        var renderer = new BufferedImageLabelRenderer();
        var withField = template(barcode(Symbology.CODE_128, new RectMm(0, 0, 60, 25), "{{sku}}"));
        // A record without the "sku" that the placeholder names fails with an unchecked
        // IllegalArgumentException, not a RenderException.
        assertThrows(IllegalArgumentException.class,
                () -> renderer.render(new RenderRequest(withField, Map.of("other", "1"), DPI)));

        // The data here is a literal with no placeholder, so an empty record is enough, and EAN-13
        // cannot encode it, which gives a checked RenderException.
        var ean = template(barcode(Symbology.EAN_13, new RectMm(0, 0, 60, 25), "not digits"));
        assertThrows(RenderException.class, () -> renderer.render(new RenderRequest(ean, Map.of(), DPI)));
    }

    @Test
    void transparentFillLeavesTheInsideWhiteAndHiddenElementsAreSkipped() throws RenderException {
        var outline = new ShapeElement(ElementFrame.create("box", new RectMm(10, 10, 20, 20), 0),
                ShapeType.RECTANGLE, "#000000", "transparent", 0.5);
        // This frame is built with the full constructor so that it can be given the hidden state
        // that the test name refers to.
        var hidden = new ShapeElement(new ElementFrame(java.util.UUID.randomUUID(), "hidden",
                new RectMm(50, 10, 20, 20), 0, 0, false, false),
                ShapeType.RECTANGLE, "#000000", "#000000", 0.5);

        BufferedImage image = new BufferedImageLabelRenderer()
                .render(new RenderRequest(template(outline, hidden), Map.of(), DPI));

        // 20 mm, 20 mm is the centre of the outline at 10 to 30 mm, and it stays white because the
        // fill is "transparent".
        assertEquals(0xFFFFFFFF, image.getRGB(200, 200));
        // 10.1 mm across falls within the 0.5 mm (5 px) stroke along the left edge at 10 mm.
        assertEquals(0xFF000000, image.getRGB(101, 200));
        // 60 mm, 20 mm is the centre of the hidden black rectangle, so white shows that it was not
        // drawn.
        assertEquals(0xFFFFFFFF, image.getRGB(600, 200));
    }

    private static int countDark(BufferedImage image, int x, int y, int w, int h) {
        int count = 0;
        for (int i = x; i < x + w; i++) {
            for (int j = y; j < y + h; j++) {
                // A pixel counts as dark when its blue channel is below 64. Black bars give 0 and
                // the white background gives 255.
                if ((image.getRGB(i, j) & 0xFF) < 64) {
                    count++;
                }
            }
        }
        return count;
    }

    private static int countColoured(BufferedImage image, int x, int y, int w, int h) {
        int count = 0;
        for (int i = x; i < x + w; i++) {
            for (int j = y; j < y + h; j++) {
                int rgb = image.getRGB(i, j);
                // The pixel needs strong blue and weak red; green is not checked. This skips white
                // background and black pixels, so only the blue text is counted.
                if ((rgb & 0xFF) > 150 && ((rgb >> 16) & 0xFF) < 100) {
                    count++;
                }
            }
        }
        return count;
    }
}
