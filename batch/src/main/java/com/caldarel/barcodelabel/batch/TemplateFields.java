/*
 * Collects the distinct placeholder names written as {{name}} in a label template's text and
 * barcode elements, in first-seen order. Names may contain letters, digits, underscore, dot and
 * hyphen, and spaces inside the braces are ignored.
 */
package com.caldarel.barcodelabel.batch;

import com.caldarel.barcodelabel.model.LabelTemplate;
import com.caldarel.barcodelabel.model.element.BarcodeElement;
import com.caldarel.barcodelabel.model.element.TextElement;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TemplateFields {
    /**
     * Group 1 captures the bare name, so "{{ sku }}" yields "sku".
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{\\s*([a-zA-Z0-9_.-]+)\\s*}}");

    public List<String> scan(LabelTemplate template) {
        Objects.requireNonNull(template, "template");
        LinkedHashSet<String> fields = new LinkedHashSet<>();
        // Elements that are neither text nor barcode add no fields.
        template.elements().forEach(element -> {
            if (element instanceof TextElement text) {
                add(text.textTemplate(), fields);
            }
            if (element instanceof BarcodeElement barcode) {
                add(barcode.dataTemplate(), fields);
            }
        });
        return List.copyOf(fields);
    }

    /**
     * The LinkedHashSet drops repeats but keeps first-seen order, so "{{a}}{{b}}{{a}}" adds a and
     * b once each.
     */
    private static void add(String source, LinkedHashSet<String> target) {
        Matcher matcher = PLACEHOLDER.matcher(source);
        while (matcher.find()) target.add(matcher.group(1));
    }

    /**
     * Applies the same scan to a single expression and returns an unmodifiable list.
     */
    static List<String> fieldsIn(String expression) {
        LinkedHashSet<String> fields = new LinkedHashSet<>();
        add(expression, fields);
        return List.copyOf(fields);
    }
    
}
