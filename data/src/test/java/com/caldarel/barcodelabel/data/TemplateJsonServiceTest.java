/*
 * Checks that TemplateJsonService writes a template holding a text, barcode, shape and image
 * element, both to a file and to a string, and reads each back equal. It also checks that JSON
 * which breaks a model rule is refused with an IOException.
 */
package com.caldarel.barcodelabel.data;

import com.caldarel.barcodelabel.model.LabelTemplate;
import com.caldarel.barcodelabel.model.element.BarcodeElement;
import com.caldarel.barcodelabel.model.element.ElementFrame;
import com.caldarel.barcodelabel.model.element.ImageElement;
import com.caldarel.barcodelabel.model.element.ImageFit;
import com.caldarel.barcodelabel.model.element.ShapeElement;
import com.caldarel.barcodelabel.model.element.ShapeType;
import com.caldarel.barcodelabel.model.element.Symbology;
import com.caldarel.barcodelabel.model.element.TextAlignment;
import com.caldarel.barcodelabel.model.element.TextElement;
import com.caldarel.barcodelabel.model.geometry.DimensionsMm;
import com.caldarel.barcodelabel.model.geometry.InsetsMm;
import com.caldarel.barcodelabel.model.geometry.RectMm;
import com.caldarel.barcodelabel.model.page.PageDefinition;
import com.caldarel.barcodelabel.model.page.SheetLayout;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class TemplateJsonServiceTest {

    @Test
    void writesAndReadsBackEveryElementKind(@TempDir Path folder) throws Exception {
        // The numbers fill A4 exactly: 3 × 63.5 + 2 × 2.5 + 7.25 + 7.25 = 210 across, and 7 × 38.1
        // + 15.15 + 15.15 = 297 down, with the margins given as top, right, bottom, left.
        var page = PageDefinition.a4Sheet(new SheetLayout(3, 7, new DimensionsMm(63.5, 38.1), 2.5, 0),
                new InsetsMm(15.15, 7.25, 15.15, 7.25));
        var template = LabelTemplate.create("Shelf", page, List.of(
                new TextElement(ElementFrame.create("name", new RectMm(1, 1, 30, 6), 0),
                        "{{name}}", "Arial", 10, "#112233", true, false, TextAlignment.CENTER),
                new BarcodeElement(ElementFrame.create("code", new RectMm(1, 8, 50, 20), 1),
                        "{{sku}}", Symbology.CODE_128, 0.25, 2.5, true),
                new ShapeElement(ElementFrame.create("box", new RectMm(0, 0, 63, 38), 2),
                        ShapeType.ROUNDED_RECTANGLE, "#000000", "transparent", 0.25),
                new ImageElement(ElementFrame.create("logo", new RectMm(40, 1, 10, 10), 3),
                        "logo.png", ImageFit.COVER)));
        var service = new TemplateJsonService();
        Path file = folder.resolve("shelf.label.json");

        service.write(file, template);

        // The file round trip must restore every field, including colors, flags, alignment,
        // symbology and image fit.
        assertEquals(template, service.read(file));
        // The write overload without a path returns text that the string read accepts, giving the
        // same template as the file route.
        assertEquals(template, service.read(service.write(template)));
    }

    @Test
    void refusesTemplateThatBreaksModelRules() {
        // A SHEET page without its layout fails in the record's constructor while reading.
        String json = """
                {"name":"x","page":{"mode":"SHEET","pageSize":{"width":210,"height":297},
                 "margins":{"top":0,"right":0,"bottom":0,"left":0},"orientation":"PORTRAIT"},
                 "elements":[]}""";
        // The model error is expected as an IOException, so read reports broken model rules the
        // same way as malformed JSON.
        assertThrows(java.io.IOException.class, () -> new TemplateJsonService().read(json));
    }
}
