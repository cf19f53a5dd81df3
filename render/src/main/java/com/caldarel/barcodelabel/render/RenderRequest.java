/*
 * Immutable, validated input for a LabelRenderer: template, field data and dpi.
 */
package com.caldarel.barcodelabel.render;

import com.caldarel.barcodelabel.model.LabelTemplate;

import java.util.Map;
import java.util.Objects;

public record RenderRequest(LabelTemplate template, Map<String, ?> data, double dpi) {

    public RenderRequest(LabelTemplate template, Map<String, ?> data, double dpi) {
        Objects.requireNonNull(template, "template");
        // Null data becomes an empty map; otherwise it becomes an unmodifiable snapshot, and
        // Map.copyOf throws on null keys or values.
        data = data == null ? Map.of() : Map.copyOf(data);
        if (!Double.isFinite(dpi) || dpi <= 0) {
            throw new IllegalArgumentException("dpi must be a finite positive number");
        }
        this.template = template;
        this.data = data;
        this.dpi = dpi;
    }
}
