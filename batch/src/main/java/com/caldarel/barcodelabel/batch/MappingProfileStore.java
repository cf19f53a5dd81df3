/*
 * Saves a ColumnMapping to a UTF-8 properties file and reads it back. save writes each mapped
 * field under a "field." key, along with the quantity column and three integer limits. load
 * rebuilds the field map in alphabetical key order, turns a blank quantity column into null, and
 * uses defaults for limits that are absent.
 */
package com.caldarel.barcodelabel.batch;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Properties;

public final class MappingProfileStore {
    public void save(Path path, ColumnMapping mapping) throws IOException {
        Properties properties = new Properties();
        // The "field." prefix is what lets load tell mapped fields apart from the other keys.
        mapping.fields().forEach((field, column) -> properties.setProperty("field." + field, column));
        // A null quantity column is written as an empty string, which load turns back into null.
        properties.setProperty("quantityColumn", mapping.quantityColumn() == null ? "" : mapping.quantityColumn());
        properties.setProperty("defaultCopies", Integer.toString(mapping.defaultCopies()));
        properties.setProperty("maxCopiesPerRow", Integer.toString(mapping.maxCopiesPerRow()));
        properties.setProperty("maxTotalLabels", Integer.toString(mapping.maxTotalLabels()));
        Path absolute = path.toAbsolutePath();
        // getParent is null only for a root path, so directory creation is skipped then.
        if (absolute.getParent() != null) Files.createDirectories(absolute.getParent());
        try (Writer writer = Files.newBufferedWriter(absolute, StandardCharsets.UTF_8)) {
            properties.store(writer, "Barcode Label CSV mapping profile");
        }
    }

    public ColumnMapping load(Path path) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        LinkedHashMap<String, String> fields = new LinkedHashMap<>();
        // Keys are sorted, so fields saved as field.b then field.a load as a then b; the saved
        // order is not kept.
        properties.stringPropertyNames().stream()
                .filter(name -> name.startsWith("field."))
                .sorted()
                .forEach(name -> fields.put(
                        name.substring("field.".length()),
                        properties.getProperty(name)));
        // A value that is blank or only whitespace also becomes null, and a missing key counts as
        // empty.
        String quantity = properties.getProperty("quantityColumn", "").trim();
        return new ColumnMapping(fields, quantity.isEmpty() ? null : quantity,
                integer(properties, "defaultCopies", 1), integer(properties, "maxCopiesPerRow", 999),
                integer(properties, "maxTotalLabels", 100000));
    }

    /**
     * An absent key yields the fallback, but a present non-numeric value such as "ten" throws
     * IllegalArgumentException naming the key.
     */
    private static int integer(Properties properties, String key, int fallback) {
        try {
            return Integer.parseInt(properties.getProperty(key, Integer.toString(fallback)));
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("Invalid mapping profile value: " + key);
        }
    }
}
