/*
 * Rasterizes GS1-128 and the 2D symbologies through the ZXing writer. The element's quiet zone in
 * mm becomes a margin in modules, and the GS1 hint is set for GS1-128, which encodes as Code 128.
 * ZXing fits the symbol to the given pixel box, and the black-and-white matrix becomes an image.
 * Encoding errors become RenderException; bad sizes throw IllegalArgumentException.
 */
package com.caldarel.barcodelabel.render.java2d;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.caldarel.barcodelabel.model.element.BarcodeElement;
import com.caldarel.barcodelabel.model.element.Symbology;
import com.caldarel.barcodelabel.render.RenderException;

import java.awt.image.BufferedImage;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

/**
 * Raster provider backed by ZXing. GS1-128 is encoded with the GS1 format
 * hint; QR, Data Matrix, PDF417 and Aztec use the same generator facade.
 */
public final class ZxingRasterizer implements BarcodeRasterizer {

    private static final Set<Symbology> SUPPORTED = Set.of(
            Symbology.GS1_128,
            Symbology.QR_CODE,
            Symbology.DATA_MATRIX,
            Symbology.PDF_417,
            Symbology.AZTEC);

    @Override
    public Set<Symbology> supportedSymbologies() {
        return SUPPORTED;
    }

    @Override
    public BufferedImage rasterize(BarcodeElement element, int widthPixels, int heightPixels, double dpi)
            throws RenderException {
        // This check is outside the try, so bad sizes or dpi surface as IllegalArgumentException
        // and are not wrapped.
        if (widthPixels <= 0 || heightPixels <= 0 || !Double.isFinite(dpi) || dpi <= 0) {
            throw new IllegalArgumentException("barcode dimensions and dpi must be positive");
        }
        if (!supports(element.symbology())) {
            throw new RenderException("ZXing provider does not support: " + element.symbology());
        }
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // The margin counts modules, rounded up: a 3 mm quiet zone with 0.33 mm modules is 9.09,
        // so 10 modules.
        int quietModules = Math.max(0, (int) Math.ceil(element.quietZoneMm() / element.moduleWidthMm()));
        hints.put(EncodeHintType.MARGIN, quietModules);
        if (element.symbology() == Symbology.GS1_128) {
            // The GS1 hint makes Code 128 output carry GS1 framing.
            hints.put(EncodeHintType.GS1_FORMAT, true);
        }
        try {
            // The matrix fills the requested pixels, or is larger when the symbol needs more; the
            // interface's default rasterize reports that overflow.
            BitMatrix matrix = new MultiFormatWriter().encode(
                    element.dataTemplate(), formatOf(element.symbology()),
                    widthPixels, heightPixels, hints);
            return MatrixToImageWriter.toBufferedImage(matrix);
        } catch (IllegalArgumentException | WriterException exception) {
            throw new RenderException("Cannot generate " + element.symbology()
                    + " barcode: " + exception.getMessage(), exception);
        }
    }

    /**
     * GS1-128 maps to plain Code 128 because GS1 comes from the hint. The default branch is only
     * hit if rasterize's supports check is bypassed.
     */
    private static BarcodeFormat formatOf(Symbology symbology) {
        return switch (symbology) {
            case GS1_128 -> BarcodeFormat.CODE_128;
            case QR_CODE -> BarcodeFormat.QR_CODE;
            case DATA_MATRIX -> BarcodeFormat.DATA_MATRIX;
            case PDF_417 -> BarcodeFormat.PDF_417;
            case AZTEC -> BarcodeFormat.AZTEC;
            default -> throw new IllegalArgumentException("Unsupported ZXing symbology: " + symbology);
        };
    }
}
