package com.caldarel.barcodelabel.data;

/**
 * Describes how placeholders whose value is absent are handled.
 */
public enum MissingFieldPolicy {
    /**
     * A field counts as missing when lookup yields null, including null values.
     */
    KEEP_PLACEHOLDER,
    EMPTY_STRING,
    FAIL
}
