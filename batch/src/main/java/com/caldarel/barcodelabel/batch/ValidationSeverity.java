/*
 * Severity levels for validation findings: WARNING and ERROR.
 */
package com.caldarel.barcodelabel.batch;

public enum ValidationSeverity {
    WARNING,
    ERROR
}
