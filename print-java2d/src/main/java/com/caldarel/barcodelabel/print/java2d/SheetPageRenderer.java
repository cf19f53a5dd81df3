/*
 * Renders one page of a label sheet as an RGB image for preview. The layout engine plans which
 * record goes in which slot, each placed record is drawn by BufferedImageLabelRenderer at the
 * preview dpi and copied at its slot origin without scaling, and optional guides outline every
 * slot in dashes and every drawn label in translucent blue. Millimetre positions become pixels
 * through pixels.
 */
package com.caldarel.barcodelabel.print.java2d;

import com.caldarel.barcodelabel.model.page.PageDefinition;
import com.caldarel.barcodelabel.model.page.SheetLayout;
import com.caldarel.barcodelabel.model.unit.UnitConversions;
import com.caldarel.barcodelabel.print.LabelPlacement;
import com.caldarel.barcodelabel.print.SheetLayoutEngine;
import com.caldarel.barcodelabel.print.SheetPage;
import com.caldarel.barcodelabel.render.RenderException;
import com.caldarel.barcodelabel.render.RenderRequest;
import com.caldarel.barcodelabel.render.java2d.BufferedImageLabelRenderer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Objects;

public final class SheetPageRenderer {
    private final BufferedImageLabelRenderer labelRenderer; private final SheetLayoutEngine layoutEngine;
    public SheetPageRenderer(){ this(new BufferedImageLabelRenderer(), new SheetLayoutEngine()); }
    public SheetPageRenderer(BufferedImageLabelRenderer labelRenderer,SheetLayoutEngine layoutEngine){ this.labelRenderer=Objects.requireNonNull(labelRenderer,"labelRenderer"); this.layoutEngine=Objects.requireNonNull(layoutEngine,"layoutEngine"); }
    /**
     * Replans the sheet on each call.
     */
    public int pageCount(SheetPreviewRequest request){ return layoutEngine.plan(request.template().page(), request.records().size(), request.startSlotIndex()).size(); }
    public BufferedImage render(SheetPreviewRequest request) throws RenderException {
        List<SheetPage> pages=layoutEngine.plan(request.template().page(), request.records().size(), request.startSlotIndex());
        // Negative indices are already refused by SheetPreviewRequest, so only the upper bound is
        // checked here.
        if(request.pageIndex()>=pages.size()) throw new RenderException("Page index "+request.pageIndex()+" is outside "+pages.size()+" pages");
        PageDefinition page=request.template().page(); int width=pixels(page.pageSize().width(),request.dpi()), height=pixels(page.pageSize().height(),request.dpi());
        BufferedImage image=new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB); Graphics2D g2=image.createGraphics();
        // The white fill gives an opaque sheet background; nearest-neighbour interpolation avoids
        // blurring edges if images are resampled.
        try { g2.setColor(Color.WHITE); g2.fillRect(0,0,width,height); g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            // Guides are drawn before the labels so label images cover the dashed slot outlines.
            if(request.showGuides()) drawGuides(g2,request);
            for(LabelPlacement placement:pages.get(request.pageIndex()).placements()){
                BufferedImage label=labelRenderer.render(new RenderRequest(request.template(), request.records().get(placement.recordIndex()), request.dpi()));
                int x=pixels(placement.bounds().x(),request.dpi()), y=pixels(placement.bounds().y(),request.dpi());
                g2.drawImage(label,x,y,null);
                // The outline size subtracts one pixel so the rectangle lies inside the label
                // image.
                if(request.showGuides()){ g2.setColor(new Color(37,99,235,120)); g2.setStroke(new BasicStroke(1)); g2.drawRect(x,y,label.getWidth()-1,label.getHeight()-1); }
            }
        } finally { g2.dispose(); }
        return image;
    }
    private void drawGuides(Graphics2D g2,SheetPreviewRequest request){ PageDefinition page=request.template().page(); SheetLayout layout=page.sheetLayout();
        g2.setColor(new Color(148,163,184,150)); g2.setStroke(new BasicStroke(1,BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER,10,new float[]{5,4},0));
        // Slot positions are computed here from margins, label size and gaps rather than from the
        // planned placements; slots fill row by row, so with 3 columns slot 7 is row 2, column 1.
        // Every slot is outlined, including empty ones.
        for(int slot=0;slot<layout.labelsPerPage();slot++){ int row=slot/layout.columns(), column=slot%layout.columns(); double x=page.margins().left()+column*(layout.labelSize().width()+layout.horizontalGap()), y=page.margins().top()+row*(layout.labelSize().height()+layout.verticalGap());
            g2.drawRect(pixels(x,request.dpi()),pixels(y,request.dpi()),pixels(layout.labelSize().width(),request.dpi()),pixels(layout.labelSize().height(),request.dpi())); } }
    /**
     * Rounds to the nearest pixel and clamps negatives to zero, so 12.6 becomes 13.
     */
    private static int pixels(double millimetres,double dpi){ return Math.max(0,(int)Math.round(UnitConversions.mmToPixels(millimetres,dpi))); }
}
