/*
 * Signals a print job stopped by cancellation, carrying the abort as its cause.
 */
package com.caldarel.barcodelabel.print.java2d;

public final class PrintCancelledException extends Java2DPrintException { public PrintCancelledException(String message, Throwable cause){super(message,cause);} }
