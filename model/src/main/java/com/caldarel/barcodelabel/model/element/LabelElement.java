package com.caldarel.barcodelabel.model.element;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * One of the four element kinds a label holds. The type name is written beside each element in a
 * saved template, so it loads back as the same kind.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = TextElement.class, name = "text"),
        @JsonSubTypes.Type(value = BarcodeElement.class, name = "barcode"),
        @JsonSubTypes.Type(value = ShapeElement.class, name = "shape"),
        @JsonSubTypes.Type(value = ImageElement.class, name = "image")})
public sealed interface LabelElement permits TextElement, BarcodeElement, ShapeElement, ImageElement {

    ElementFrame frame();
}
