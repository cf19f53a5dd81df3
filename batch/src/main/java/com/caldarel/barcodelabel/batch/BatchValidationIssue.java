/*
 * One validation finding tied to a source row and field; every component except the row is
 * required to be non-null, so callers pass empty strings for absent values.
 */
package com.caldarel.barcodelabel.batch;

import java.util.Objects;

public record BatchValidationIssue(
        ValidationSeverity severity,
        BatchIssueKind kind,
        int sourceRow,
        String field,
        String value,
        String message) {
    public BatchValidationIssue {
        // A null fails immediately with the component's name as the message.
        Objects.requireNonNull(severity, "severity");
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(field, "field");
        Objects.requireNonNull(value, "value");
        Objects.requireNonNull(message, "message");
    }

    /** Creates an issue of kind {@code OTHER} with an empty value. */
    public BatchValidationIssue(
            ValidationSeverity severity, int sourceRow, String field, String message) {
        this(severity, BatchIssueKind.OTHER, sourceRow, field, "", message);
    }
}
