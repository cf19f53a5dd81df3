/*
 * Lists the kinds of edits the designer distinguishes, such as adding, moving, restyling and
 * reordering elements.
 */
package com.caldarel.barcodelabel.fx.designer.model;

/** Editor command categories. */
public enum EditAction {
    ADD, DELETE, DUPLICATE, PASTE, MOVE, RESIZE, CHANGE_BOUNDS, CHANGE_CONTENT, CHANGE_STATE,
    ROTATE, CHANGE_TEXT_STYLE, CHANGE_IMAGE, BRING_TO_FRONT, SEND_TO_BACK, BRING_FORWARD, SEND_BACKWARD, ALIGN
}
