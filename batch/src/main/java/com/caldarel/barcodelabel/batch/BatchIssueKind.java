package com.caldarel.barcodelabel.batch;

/** Category of a batch validation issue. */
public enum BatchIssueKind {
    /**
     * Only the three mapping kinds carry true; quantity, total and barcode problems come from row
     * data.
     */
    UNMAPPED_FIELD(true),
    MISSING_COLUMN(true),
    MISSING_QUANTITY_COLUMN(true),
    QUANTITY_OUT_OF_RANGE(false),
    INVALID_QUANTITY(false),
    TOTAL_LIMIT_EXCEEDED(false),
    EMPTY_BARCODE(false),
    INVALID_BARCODE(false),
    OTHER(false);

    private final boolean configuration;

    BatchIssueKind(boolean configuration) {
        this.configuration = configuration;
    }

    /** True for errors fixed by remapping columns rather than correcting CSV data. */
    public boolean configuration() {
        return configuration;
    }
}
