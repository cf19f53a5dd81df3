/*
 * Page orientation values stored in a PageDefinition.
 */
package com.caldarel.barcodelabel.model.page;

public enum PageOrientation {
    PORTRAIT,
    LANDSCAPE
}
