package com.caldarel.barcodelabel.model;

import com.caldarel.barcodelabel.model.element.LabelElement;
import com.caldarel.barcodelabel.model.page.PageDefinition;

import java.util.List;
import java.util.Objects;

/**
 * A named label design: the page it prints on and its elements. Elements are copied into an
 * unmodifiable list, so two templates with the same parts are equal.
 */
public record LabelTemplate(String name, PageDefinition page, List<LabelElement> elements) {

    public LabelTemplate {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(page, "page");
        elements = List.copyOf(elements);
    }

    public static LabelTemplate create(String name, PageDefinition page, List<? extends LabelElement> elements) {
        return new LabelTemplate(name, page, List.copyOf(elements));
    }

    public LabelTemplate withElements(List<? extends LabelElement> replacement) {
        return create(name, page, replacement);
    }

    /** Elements keep their millimetre positions on the new page. */
    public LabelTemplate withPage(PageDefinition replacement) {
        return new LabelTemplate(name, replacement, elements);
    }
}
