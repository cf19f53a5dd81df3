package com.caldarel.barcodelabel.batch;

import com.caldarel.barcodelabel.model.LabelTemplate;
import com.caldarel.barcodelabel.model.element.BarcodeElement;

import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.function.Supplier;

/**
 * A scoped memo of barcode validation
 */
public final class BarcodeValidationCache {
    private final int capacity;
    private LabelTemplate template;
    private Scope current;

    public BarcodeValidationCache() {
        this(20_000);
    }

    /**
     * Create cache that holds validation entries.

     * @param capacity maximum number of entries kept for one template
     */
    BarcodeValidationCache(int capacity) {
        if (capacity < 1) {
            throw new IllegalArgumentException(
                    "capacity must be positive");
        }
        this.capacity = capacity;
    }

    /**
     * @param value template that scopes the cache
     * @return cache scoped to the template
     */
    synchronized Scope scope(LabelTemplate value) {
        Objects.requireNonNull(value, "template");
        // A different template discards every memoized result by starting a fresh scope; the same
        // template reuses the current one.
        if (!value.equals(template)) {
            template = value;
            current = new Scope(capacity);
        }
        return current;
    }

    /** One template's diagnostics. */
    static final class Scope {
        private final int capacity;
        private record Key(BarcodeElement barcode, String value) {
        }

        /**
         * Access order makes the first key the least recently used entry.
         */
        private final LinkedHashMap<Key, String> diagnostics =
                new LinkedHashMap<>(16, 0.75F, true);

        Scope(int capacity) {
            this.capacity = capacity;
        }

        /**
         * @param barcode barcode to validate (e.g. Symbology, Size)
         * @param value validation value (e.g. barcode data)
         * @param encode encoder function to validate value against barcode
         * @return encoder error message or empty string if successful
         */
        synchronized String diagnostic(
                BarcodeElement barcode,
                String value,
                Supplier<String> encode) {
            Key key = new Key(barcode, value);
            String cached = diagnostics.get(key);
            if (cached != null) {
                return cached;
            }
            // Results are never null, so a null from get always means a miss; encoding runs while
            // holding this scope's lock.
            String result = Objects.requireNonNull(encode.get());
            // Evict before inserting so size never exceeds capacity; only new keys reach this
            // point.
            if (diagnostics.size() == capacity) {
                diagnostics.remove(diagnostics.keySet().iterator().next());
            }
            diagnostics.put(key, result);
            return result;
        }
    }
}
