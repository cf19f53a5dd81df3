/*
 * Modes a PageDefinition can take; only SHEET needs a sheet layout.
 */
package com.caldarel.barcodelabel.model.page;

public enum PageMode {
    SHEET,
    SINGLE,
    ROLL
}
