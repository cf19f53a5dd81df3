package com.caldarel.barcodelabel.render;

/**
 * Checked failure of a render: a barcode that cannot be encoded or does not fit, an unreadable
 * image, a page outside the plan.
 */
public class RenderException extends Exception {

    public RenderException(String message) {
        super(message);
    }

    public RenderException(String message, Throwable cause) {
        super(message, cause);
    }
}
