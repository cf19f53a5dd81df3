/*
 * Asynchronous print contract; cancelCurrent does nothing unless an implementation overrides it.
 */
package com.caldarel.barcodelabel.print;

import java.util.concurrent.CompletionStage;

@FunctionalInterface
public interface LabelPrinter {

    CompletionStage<PrintResult> print(LabelPrintRequest request);

    default void cancelCurrent() {
    }
}
