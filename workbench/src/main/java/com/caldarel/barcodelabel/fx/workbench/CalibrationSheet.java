/*
 * Builds a print request that puts a small cross on the chosen paper, centred referenceMm(width)
 * from the left edge and referenceMm(height) from the top, the same distances the calibration
 * dialog's hint quotes. The page margins shrink the printable area to a square of side 2·mark
 * around that point. Two thin rectangles span the square through its middle, one horizontal and
 * one vertical.
 */
package com.caldarel.barcodelabel.fx.workbench;

import com.caldarel.barcodelabel.model.LabelTemplate;
import com.caldarel.barcodelabel.model.element.ElementFrame;
import com.caldarel.barcodelabel.model.element.ShapeElement;
import com.caldarel.barcodelabel.model.element.ShapeType;
import com.caldarel.barcodelabel.model.geometry.DimensionsMm;
import com.caldarel.barcodelabel.model.geometry.InsetsMm;
import com.caldarel.barcodelabel.model.geometry.RectMm;
import com.caldarel.barcodelabel.model.page.PageDefinition;
import com.caldarel.barcodelabel.model.page.PageMode;
import com.caldarel.barcodelabel.print.LabelPrintRequest;

import java.util.List;
import java.util.Map;

/** Builds a reference mark in the physical label/page coordinate space. */
final class CalibrationSheet {

    private CalibrationSheet() {
    }

    /** 10 mm from the edge, or half the edge for narrow labels. */
    static double referenceMm(double labelEdgeMm) {
        return Math.min(10.0, labelEdgeMm / 2.0);
    }

    static LabelPrintRequest request(
            String printerName, PageDefinition stock, String templateName) {
        DimensionsMm paper = stock.pageSize();
        double arm = referenceMm(paper.width());
        double verticalArm = referenceMm(paper.height());
        // mark is at most half the shorter arm, so every margin stays non-negative. Example for
        // 100×50 mm: arm 10, verticalArm 10, mark 4, stroke 0.3; margins top 6, right 86, bottom
        // 36, left 6 leave an 8×8 square whose centre is 10 mm in from the left and the top.
        double mark = Math.min(4.0, Math.min(arm, verticalArm) / 2.0);
        double stroke = Math.min(0.3, mark / 4.0);
        PageDefinition page = new PageDefinition(PageMode.SINGLE, paper,
                new InsetsMm(verticalArm - mark,
                        paper.width() - arm - mark,
                        paper.height() - verticalArm - mark,
                        arm - mark),
                stock.orientation(), null);
        ShapeElement horizontal = mark(new RectMm(
                0, mark - stroke / 2, mark * 2, stroke), templateName);
        ShapeElement vertical = mark(new RectMm(
                mark - stroke / 2, 0, stroke, mark * 2), templateName);
        LabelTemplate template = LabelTemplate.create(
                templateName, page, List.of(horizontal, vertical));
        // A single empty map is passed, as the shapes use no data fields.
        return new LabelPrintRequest(template,
                List.of(Map.of()), printerName, 1, 0);
    }

    private static ShapeElement mark(RectMm bounds, String templateName) {
        return new ShapeElement(ElementFrame.create(
                templateName, bounds, 0), ShapeType.RECTANGLE, "black", "black", 0);
    }
}
