/*
 * Combines several barcode providers behind one: the union of their symbologies is computed once
 * at construction, and each element is handed to the first provider in list order that supports
 * its symbology.
 */
package com.caldarel.barcodelabel.render.java2d;

import com.caldarel.barcodelabel.model.element.BarcodeElement;
import com.caldarel.barcodelabel.model.element.Symbology;
import com.caldarel.barcodelabel.render.RenderException;

import java.awt.image.BufferedImage;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Delegates to the first provider that supports an element's symbology.
 */
public final class CompositeBarcodeRasterizer implements BarcodeRasterizer {

    /**
     * The list order decides which provider wins when more than one supports a symbology.
     */
    private final List<BarcodeRasterizer> providers;
    private final Set<Symbology> supported;

    public CompositeBarcodeRasterizer(List<BarcodeRasterizer> providers) {
        // The list is copied, so later changes to the caller's list do not affect this object. An
        // empty list is rejected because nothing could ever render.
        this.providers = List.copyOf(Objects.requireNonNull(providers, "providers"));
        if (this.providers.isEmpty()) {
            throw new IllegalArgumentException("at least one barcode provider is required");
        }
        // The supported set is gathered once from every provider and frozen into an unmodifiable
        // copy.
        var symbologies = new LinkedHashSet<Symbology>();
        this.providers.forEach(provider -> symbologies.addAll(provider.supportedSymbologies()));
        this.supported = Set.copyOf(symbologies);
    }

    /**
     * Barcode4J covers the linear codes and ZXing covers GS1-128 and the 2D codes. Their shown
     * sets do not overlap.
     */
    public static CompositeBarcodeRasterizer standard() {
        return new CompositeBarcodeRasterizer(List.of(
                new Barcode4jRasterizer(),
                new ZxingRasterizer()));
    }

    @Override
    public Set<Symbology> supportedSymbologies() {
        return supported;
    }

    @Override
    public BufferedImage rasterize(BarcodeElement element, int widthPixels, int heightPixels, double dpi)
            throws RenderException {
        // Only the first matching provider is tried. If it fails, its RenderException is not
        // retried with later providers.
        return providers.stream()
                .filter(provider -> provider.supports(element.symbology()))
                .findFirst()
                .orElseThrow(() -> new RenderException("Unsupported barcode symbology: " + element.symbology()))
                .rasterize(element, widthPixels, heightPixels, dpi);
    }
}
