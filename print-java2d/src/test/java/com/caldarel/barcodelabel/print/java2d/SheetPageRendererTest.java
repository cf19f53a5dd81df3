/*
 * Checks that SheetPageRenderer places records into the slots of a sheet starting at a chosen
 * slot, moves the overflow onto later pages, and draws dashed guides around empty slots when
 * asked. template() gives each slot a large bold "{{mark}}" text, so a record holding "█" turns
 * its slot dark at the centre. The tests render at 50 dpi, about 1.97 px per mm, and sample pixels
 * at slot centres worked out from the 5 mm margins and the 100 x 140 mm labels.
 */
package com.caldarel.barcodelabel.print.java2d;

import com.caldarel.barcodelabel.model.LabelTemplate;
import com.caldarel.barcodelabel.model.element.ElementFrame;
import com.caldarel.barcodelabel.model.element.TextAlignment;
import com.caldarel.barcodelabel.model.element.TextElement;
import com.caldarel.barcodelabel.model.geometry.DimensionsMm;
import com.caldarel.barcodelabel.model.geometry.InsetsMm;
import com.caldarel.barcodelabel.model.geometry.RectMm;
import com.caldarel.barcodelabel.model.page.PageDefinition;
import com.caldarel.barcodelabel.model.page.SheetLayout;
import com.caldarel.barcodelabel.render.RenderException;
import org.junit.jupiter.api.Test;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SheetPageRendererTest {

    /** A4 with 2 x 2 labels of 100 x 140 mm; each label is one black text block filling it. */
    static LabelTemplate template() {
        var page = PageDefinition.a4Sheet(new SheetLayout(2, 2, new DimensionsMm(100, 140), 0, 0),
                new InsetsMm(5, 5, 5, 5));
        var text = new TextElement(ElementFrame.create("code", new RectMm(0, 0, 100, 140), 0),
                "{{mark}}", "Dialog", 200, "#000000", true, false, TextAlignment.CENTER);
        return LabelTemplate.create("sheet", page, List.of(text));
    }

    @Test
    void rendersPlannedPageWithLabelsFromRecords() throws RenderException {
        // The fourth record's empty mark lets the second page show that an empty value leaves its
        // slot white.
        List<Map<String, ?>> records = List.of(Map.of("mark", "█"), Map.of("mark", "█"),
                Map.of("mark", "█"), Map.of("mark", ""));
        var renderer = new SheetPageRenderer();
        // Start slot 1 puts records 0..2 on page 0 (slots 1..3) and record 3 on page 1.
        var request = new SheetPreviewRequest(template(), records, 1, 0, 50, false);

        BufferedImage page = renderer.render(request);

        assertEquals(2, renderer.pageCount(request));
        assertEquals(413, page.getWidth()); // 210 mm at 50 dpi
        // Slot centres follow from 50 / 25.4 px per mm: slot 0 sits at 5 + 50 = 55 mm across and 5
        // + 70 = 75 mm down, about (108, 148). Slot 1 is at 155 mm across (px 305) in the same
        // row, and slot 2 is at 215 mm down (px 423), so slots fill a row before the next row.
        assertEquals(0xFFFFFFFF, page.getRGB(108, 148), "slot 0 skipped");
        assertTrue(dark(page, 305, 148), "slot 1 holds a label");
        assertTrue(dark(page, 108, 423), "slot 2 holds a label");
        assertTrue(dark(page, 305, 423), "slot 3 holds a label");

        // Record 3 is the only one on page 1 and lands in its slot 0, which is why the sampled
        // point matches slot 0 on page 0.
        var last = renderer.render(new SheetPreviewRequest(template(), records, 1, 1, 50, false));
        assertEquals(0xFFFFFFFF, last.getRGB(108, 148), "empty value draws nothing");
        // With two pages planned, page index 2 lies outside the plan and must fail with a checked
        // RenderException rather than return a blank image.
        assertThrows(RenderException.class,
                () -> renderer.render(new SheetPreviewRequest(template(), records, 1, 2, 50, false)));
    }

    @Test
    void guidesOutlineEmptySlots() throws RenderException {
        // A single empty record starting at slot 3 leaves slot 0 of page 0 empty, and the last
        // argument turns the guides on.
        var page = new SheetPageRenderer().render(new SheetPreviewRequest(template(), List.of(Map.of("mark", "")), 3, 0, 50, true));
        // The dashed guide of slot 0 runs along its top edge at 5 mm, about 10 px down.
        int marked = 0;
        // x from 10 to 199 px covers about 5 to 101 mm, which lies within slot 0's top edge from 5
        // to 105 mm. A dashed line leaves gaps, so the test asks for more than 50 of the 190
        // pixels rather than all of them.
        for (int x = 10; x < 200; x++) {
            if (page.getRGB(x, 10) != 0xFFFFFFFF) {
                marked++;
            }
        }
        assertTrue(marked > 50);
    }

    private static boolean dark(BufferedImage image, int x, int y) {
        // Only the blue channel is read: black text gives 0 and the white background gives 255.
        return (image.getRGB(x, y) & 0xFF) < 100;
    }
}
