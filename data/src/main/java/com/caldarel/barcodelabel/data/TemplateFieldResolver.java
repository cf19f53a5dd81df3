/*
 * Expands double-brace placeholders in the text of text elements and the data of barcode elements,
 * using values from a map that may nest further maps or Java records. resolve rebuilds each such
 * element through resolveText and returns a template holding the new list, while other element
 * kinds pass through as the same instance. Each key is tried first as a dotted path and then as a
 * literal top-level key, and absent values follow the given MissingFieldPolicy.
 */
package com.caldarel.barcodelabel.data;

import com.caldarel.barcodelabel.model.LabelTemplate;
import com.caldarel.barcodelabel.model.element.BarcodeElement;
import com.caldarel.barcodelabel.model.element.LabelElement;
import com.caldarel.barcodelabel.model.element.TextElement;

import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Expands {@code {{field}}} placeholders in text-bearing elements.
 */
public final class TemplateFieldResolver {
    /**
     * Group 1 captures the key, and spaces inside the braces are allowed, so "{{ sku }}" yields
     * key "sku"; braces around keys with other characters stay as plain text.
     */
    private static final Pattern FIELD_PATTERN =
            Pattern.compile("\\{\\{\\s*([a-zA-Z0-9_.-]+)\\s*}}");

    public LabelTemplate resolve(LabelTemplate template,
                                 Map<String, ?> record,
                                 MissingFieldPolicy policy) {
        Objects.requireNonNull(template, "template");
        Objects.requireNonNull(record, "record");
        Objects.requireNonNull(policy, "policy");
        // A new list is built rather than editing the template's own list; with FAIL, one missing
        // key throws and no template is returned.
        ArrayList<LabelElement> resolvedElements = new ArrayList<>(template.elements().size());
        for (LabelElement element : template.elements()) {
            resolvedElements.add(resolveElement(element, record, policy));
        }
        return template.withElements(resolvedElements);
    }

    public String resolveText(String source,
                              Map<String, ?> record,
                              MissingFieldPolicy policy) {
        Matcher matcher = FIELD_PATTERN.matcher(Objects.requireNonNull(source, "source"));
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String key = matcher.group(1);
            Object value = lookup(record, key);
            // A null value counts as missing, exactly like an absent key.
            String replacement = value == null
                    ? missingValue(matcher.group(), key, policy)
                    : String.valueOf(value);
            // Quoting keeps a "$" or backslash in a value literal instead of letting it be read as
            // a group reference.
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private LabelElement resolveElement(LabelElement element,
                                        Map<String, ?> record,
                                        MissingFieldPolicy policy) {
        if (element instanceof TextElement text) {
            return new TextElement(
                    text.frame(),
                    resolveText(text.textTemplate(), record, policy),
                    text.fontFamily(),
                    text.fontSizePoints(),
                    text.color(),
                    text.bold(),
                    text.italic(),
                    text.alignment());
        }
        if (element instanceof BarcodeElement barcode) {
            return new BarcodeElement(
                    barcode.frame(),
                    resolveText(barcode.dataTemplate(), record, policy),
                    barcode.symbology(),
                    barcode.moduleWidthMm(),
                    barcode.quietZoneMm(),
                    barcode.showHumanReadableText());
        }
        return element;
    }

    private static Object lookup(Map<String, ?> record, String path) {
        Object current = record;
        // Limit -1 keeps empty parts, so "a." looks up an empty key as its last step instead of
        // stopping at "a".
        for (String part : path.split("\\.", -1)) {
            current = readPart(current, part);
            if (current == null) {
                // Fallback for keys that contain dots literally: for "order.id", if
                // record.get("order") gives nothing with "id", the top-level map is queried for
                // "order.id" itself.
                return readPart(record, path);
            }
        }
        return current;
    }

    private static Object readPart(Object source, String part) {
        if (source instanceof Map<?, ?> map) {
            return map.get(part);
        }
        // Records are read through their accessor methods by component name; any other object
        // type, or a name with no matching component, gives null.
        if (source != null && source.getClass().isRecord()) {
            for (RecordComponent component : source.getClass().getRecordComponents()) {
                if (component.getName().equals(part)) {
                    try {
                        return component.getAccessor().invoke(source);
                    } catch (ReflectiveOperationException exception) {
                        throw new IllegalArgumentException(
                                "Cannot read record field: " + part, exception);
                    }
                }
            }
        }
        return null;
    }

    private static String missingValue(String placeholder,
                                       String key,
                                       MissingFieldPolicy policy) {
        return switch (policy) {
            // Returns the whole matched text, inner spaces included, so the output still shows "{{
            // sku }}".
            case KEEP_PLACEHOLDER -> placeholder;
            case EMPTY_STRING -> "";
            case FAIL -> throw new IllegalArgumentException(
                    "Missing template field: " + key);
        };
    }
}
