/*
 * Signals that no installed print service matches the requested printer name.
 */
package com.caldarel.barcodelabel.print.java2d;

public final class PrinterNotFoundException extends Java2DPrintException { public PrinterNotFoundException(String message, Throwable cause){super(message,cause);} }
