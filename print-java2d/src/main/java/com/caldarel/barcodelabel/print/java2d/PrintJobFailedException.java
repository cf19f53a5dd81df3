/*
 * Reports a print job that failed part way, keeping how many of the selected pages had rendered
 * and how many were selected.
 */
package com.caldarel.barcodelabel.print.java2d;

public final class PrintJobFailedException extends Java2DPrintException { private final int pagesCompleted,totalPages; public PrintJobFailedException(String message, Throwable cause, int pagesCompleted,int totalPages){super(message,cause);this.pagesCompleted=pagesCompleted;this.totalPages=totalPages;} public int pagesCompleted(){return pagesCompleted;} public int totalPages(){return totalPages;} }
