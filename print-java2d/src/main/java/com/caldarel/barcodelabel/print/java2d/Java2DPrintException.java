/*
 * Unchecked base error for print failures raised by the Java2D label printer.
 */
package com.caldarel.barcodelabel.print.java2d;

public class Java2DPrintException extends RuntimeException { public Java2DPrintException(String message, Throwable cause){super(message,cause);} }
