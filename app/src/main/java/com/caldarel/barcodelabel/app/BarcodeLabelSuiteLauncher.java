package com.caldarel.barcodelabel.app;

import javafx.application.Application;

/**
 * Plain entry point that launches {@link BarcodeLabelSuiteApp}.
 */
public final class BarcodeLabelSuiteLauncher {
    private BarcodeLabelSuiteLauncher() {
    }

    /**
     * Passing the class explicitly means this main class need not extend Application itself.
     */
    public static void main(String[] args) {
        Application.launch(BarcodeLabelSuiteApp.class, args);
    }
}
