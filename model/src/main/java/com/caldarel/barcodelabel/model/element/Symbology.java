/*
 * Barcode symbologies a BarcodeElement's symbology field can name.
 */
package com.caldarel.barcodelabel.model.element;

public enum Symbology {
    CODE_128,
    GS1_128,
    CODE_39,
    EAN_13,
    EAN_8,
    UPC_A,
    ITF_14,
    QR_CODE,
    DATA_MATRIX,
    PDF_417,
    AZTEC
}
