/*
 * Defines the contract for barcode providers: the symbologies a provider handles, and rasterizing
 * into a given pixel box. Default methods derive that box from the element frame at a dpi and test
 * symbology membership.
 */
package com.caldarel.barcodelabel.render.java2d;

import com.caldarel.barcodelabel.model.element.BarcodeElement;
import com.caldarel.barcodelabel.model.element.Symbology;
import com.caldarel.barcodelabel.model.geometry.RectMm;
import com.caldarel.barcodelabel.model.unit.UnitConversions;
import com.caldarel.barcodelabel.render.RenderException;

import java.awt.image.BufferedImage;
import java.util.Set;

/**
 * SPI exposed by a raster barcode provider.
 */
public interface BarcodeRasterizer {

    /**
     * Returns the exact supported symbologies.
     */
    Set<Symbology> supportedSymbologies();

    /**
     * Implementations produce an image for the given pixel box and dpi. The default overload below
     * still checks the returned size.
     */
    BufferedImage rasterize(BarcodeElement element, int widthPixels, int heightPixels, double dpi)
            throws RenderException;

    /**
     * The frame size is floored to whole pixels so the box never exceeds the frame, with at least
     * 1 px. For example, 20.1 mm at 300 dpi is about 237.4 px, which becomes 237. The result is
     * rechecked, so an implementation that returns a larger image still fails here.
     */
    default BufferedImage rasterize(BarcodeElement element, double dpi) throws RenderException {
        RectMm bounds = element.frame().bounds();
        int width = Math.max(1, (int) Math.floor(UnitConversions.mmToPixels(bounds.width(), dpi)));
        int height = Math.max(1, (int) Math.floor(UnitConversions.mmToPixels(bounds.height(), dpi)));
        var image = rasterize(element, width, height, dpi);
        if (image.getWidth() <= width && image.getHeight() <= height) {
            return image;
        }
        throw new RenderException("Barcode does not fit its frame. Required "
                + image.getWidth() + "x" + image.getHeight()
                + " px, available " + width + "x" + height + " px");
    }

    /**
     * Returns true only for members of supportedSymbologies.
     */
    default boolean supports(Symbology symbology) {
        return supportedSymbologies().contains(symbology);
    }
}
