/*
 * Turns a BarcodeElement into a one-bit raster through Barcode4J for six linear symbologies. The
 * dimensions and dpi are checked first, then the symbology. A bean for that symbology is
 * configured in millimetres from the element's module width, quiet zone and text flag, and from
 * the frame height converted out of pixels. The bean then draws onto a bitmap canvas at the
 * rounded dpi. The result is refused rather than scaled when it exceeds the pixel box.
 */
package com.caldarel.barcodelabel.render.java2d;

import com.caldarel.barcodelabel.model.element.BarcodeElement;
import com.caldarel.barcodelabel.model.element.Symbology;
import com.caldarel.barcodelabel.model.unit.UnitConversions;
import com.caldarel.barcodelabel.render.RenderException;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Set;

import org.krysalis.barcode4j.HumanReadablePlacement;
import org.krysalis.barcode4j.impl.AbstractBarcodeBean;
import org.krysalis.barcode4j.impl.code128.Code128Bean;
import org.krysalis.barcode4j.impl.code39.Code39Bean;
import org.krysalis.barcode4j.impl.int2of5.ITF14Bean;
import org.krysalis.barcode4j.impl.upcean.EAN13Bean;
import org.krysalis.barcode4j.impl.upcean.EAN8Bean;
import org.krysalis.barcode4j.impl.upcean.UPCABean;
import org.krysalis.barcode4j.output.bitmap.BitmapCanvasProvider;

/**
 * Raster provider backed by the Barcode4J generator.
 */
public final class Barcode4jRasterizer implements BarcodeRasterizer {

    /**
     * Only these symbologies are accepted; rasterize rejects any other before createBean runs.
     */
    private static final Set<Symbology> SUPPORTED = Set.of(
            Symbology.CODE_128,
            Symbology.CODE_39,
            Symbology.EAN_13,
            Symbology.EAN_8,
            Symbology.UPC_A,
            Symbology.ITF_14);

    @Override
    public Set<Symbology> supportedSymbologies() {
        return SUPPORTED;
    }

    @Override
    public BufferedImage rasterize(BarcodeElement element, int widthPixels, int heightPixels, double dpi)
            throws RenderException {
        // Bad sizes or dpi, including NaN or infinite dpi, throw IllegalArgumentException here,
        // outside the try below, so they are not wrapped in RenderException.
        validateDimensions(widthPixels, heightPixels, dpi);
        if (!supports(element.symbology())) {
            throw new RenderException("Barcode4J does not support: " + element.symbology());
        }
        var bean = createBean(element.symbology());
        bean.setModuleWidth(element.moduleWidthMm());
        // Bar height in mm is the frame height less 5 mm reserved for the text line, never under 2
        // mm. With 25.4 mm per inch, 150 px at 300 dpi is 12.7 mm, giving 7.7 mm bars with text. A
        // 50 px frame gives 4.23 − 5, so it is raised to 2 mm.
        bean.setBarHeight(Math.max(2.0, pixelsToMm(heightPixels, dpi)
                - (element.showHumanReadableText() ? 5 : 0)));
        // A quiet zone of zero or less turns the margin off instead of applying a zero or negative
        // width.
        bean.doQuietZone(element.quietZoneMm() > 0.0);
        bean.setQuietZone(element.quietZoneMm());
        bean.setMsgPosition(element.showHumanReadableText()
                ? HumanReadablePlacement.HRP_BOTTOM
                : HumanReadablePlacement.HRP_NONE);
        try {
            // The resolution is rounded to whole dpi, so 203.4 dpi renders at 203. The image is
            // binary, with no antialiasing and no rotation.
            var canvas = new BitmapCanvasProvider(
                    (int) Math.round(dpi),
                    BufferedImage.TYPE_BYTE_BINARY,
                    false,
                    0);
            bean.generateBarcode(canvas, element.dataTemplate());
            // finish must run before getBufferedImage so the drawn image is complete.
            canvas.finish();
            var image = canvas.getBufferedImage();
            // The image is never shrunk to fit, because resampling would distort the module
            // widths; oversize output is reported instead.
            if (image.getWidth() > widthPixels || image.getHeight() > heightPixels) {
                throw new RenderException("Barcode does not fit its frame. Required "
                        + image.getWidth() + "x" + image.getHeight() + " px, available "
                        + widthPixels + "x" + heightPixels + " px");
            }
            return image;
        } catch (IllegalArgumentException | IOException exception) {
            throw new RenderException("Cannot generate " + element.symbology()
                    + " barcode: " + exception.getMessage(), exception);
        }
    }

    /**
     * Each call creates a new bean, so no configuration carries over between elements. rasterize
     * has already rejected other symbologies, so the default branch only guards the switch.
     */
    private static AbstractBarcodeBean createBean(Symbology symbology) {
        return switch (symbology) {
            case CODE_128 -> new Code128Bean();
            case CODE_39 -> new Code39Bean();
            case EAN_13 -> new EAN13Bean();
            case EAN_8 -> new EAN8Bean();
            case UPC_A -> new UPCABean();
            case ITF_14 -> new ITF14Bean();
            default -> throw new IllegalArgumentException("Unsupported Barcode4J symbology: " + symbology);
        };
    }

    private static void validateDimensions(int widthPixels, int heightPixels, double dpi) {
        if (widthPixels <= 0 || heightPixels <= 0 || !Double.isFinite(dpi) || dpi <= 0) {
            throw new IllegalArgumentException("barcode dimensions and dpi must be positive");
        }
    }

    /**
     * Converts pixels to millimetres by the inch ratio. For example, 300 px at 300 dpi is one
     * inch.
     */
    private static double pixelsToMm(int pixels, double dpi) {
        return pixels * UnitConversions.MILLIMETRES_PER_INCH / dpi;
    }
}
