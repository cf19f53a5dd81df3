/*
 * Renders planned sheet pages for Java printing. The constructor lays out the sheet once, so
 * pageCount, placementCount and print all use the same plan; print rasterises each placed record
 * at renderDpi, then scales the image into its slot in points, with the whole page shifted by the
 * request's offset.
 */
package com.caldarel.barcodelabel.print.java2d;

import com.caldarel.barcodelabel.model.unit.UnitConversions;
import com.caldarel.barcodelabel.print.LabelPlacement;
import com.caldarel.barcodelabel.print.LabelPrintRequest;
import com.caldarel.barcodelabel.print.SheetLayoutEngine;
import com.caldarel.barcodelabel.print.SheetPlan;
import com.caldarel.barcodelabel.render.RenderRequest;
import com.caldarel.barcodelabel.render.java2d.BufferedImageLabelRenderer;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

final class SheetPrintable implements Printable {
    private final LabelPrintRequest request; private final double renderDpi; private final BufferedImageLabelRenderer renderer; private final SheetPlan pages;
    SheetPrintable(LabelPrintRequest request, double renderDpi){ this(request, renderDpi, new BufferedImageLabelRenderer(), new SheetLayoutEngine()); }
    /**
     * Laying out here means planning errors surface while the printable is built, before any job
     * is submitted.
     */
    SheetPrintable(LabelPrintRequest request,double renderDpi,BufferedImageLabelRenderer renderer,SheetLayoutEngine engine){ this.request=request; this.renderDpi=renderDpi; this.renderer=renderer; this.pages=engine.layout(request.template().page(), request.records().size(), request.startSlotIndex()); }
    int pageCount(){ return pages.pageCount(); }
    int placementCount(int fromPageIndex,int toPageIndex){ return pages.placementCount(fromPageIndex,toPageIndex); }
    @Override public int print(Graphics graphics,PageFormat format,int pageIndex) throws PrinterException{
        // Java printing asks for pages until NO_SUCH_PAGE and may ask for the same page more than
        // once, so each call rerenders from the plan.
        if(pageIndex<0||pageIndex>=pages.pageCount()) return Printable.NO_SUCH_PAGE;
        // A copy of the graphics keeps the offset translation from leaking into the caller's
        // context; it is disposed in finally.
        Graphics2D g2=(Graphics2D) graphics.create();
        // Any rendering failure, including a missing record, is rethrown as a PrinterException
        // naming the 1-based page, with the original as its cause.
        try {
            double horizontal=UnitConversions.mmToPoints(request.offset().horizontalMm()), vertical=UnitConversions.mmToPoints(request.offset().verticalMm());
            g2.translate(horizontal,vertical);
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            for(LabelPlacement placement:pages.pageAt(pageIndex).placements()){
                BufferedImage label=renderer.render(new RenderRequest(request.template(),request.records().get(placement.recordIndex()),renderDpi));
                double x=UnitConversions.mmToPoints(placement.bounds().x()), y=UnitConversions.mmToPoints(placement.bounds().y());
                // For example, a 144-point slot width with a 600-pixel label gives a horizontal
                // scale of 0.24.
                double width=UnitConversions.mmToPoints(placement.bounds().width()), height=UnitConversions.mmToPoints(placement.bounds().height());
                // Scale the high-resolution label image down to its slot size in points.
                AffineTransform transform=new AffineTransform(); transform.translate(x,y); transform.scale(width/label.getWidth(),height/label.getHeight()); g2.drawImage(label,transform,null);
            }
            return Printable.PAGE_EXISTS;
        } catch(Exception exception){ PrinterException wrapped=new PrinterException("Cannot render page "+(pageIndex+1)+": "+exception.getMessage()); wrapped.initCause(exception); throw wrapped; } finally { g2.dispose(); }
    }
}
