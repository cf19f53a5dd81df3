package com.caldarel.barcodelabel.workflow.paper;

import com.caldarel.barcodelabel.model.page.PageDefinition;

import java.util.Objects;

/**
 * A named paper stock. Built-in presets carry an English display name; the screens show their own
 * wording for them.
 */
public record PaperPreset(String id, String displayName, String category, PageDefinition page) {

    public PaperPreset {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(displayName, "displayName");
        Objects.requireNonNull(category, "category");
        Objects.requireNonNull(page, "page");
    }
}
