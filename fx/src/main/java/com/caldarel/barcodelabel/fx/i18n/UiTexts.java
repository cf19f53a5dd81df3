package com.caldarel.barcodelabel.fx.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One language's text of the interface: a keyed bundle with positional arguments and Arabic-aware
 * pluralisation.
 *
 * <p>Unlike the JDK's {@code ResourceBundle}, there is no fall-back to another language: a missing
 * key is a {@link MissingResourceException} naming the key.
 */
public final class UiTexts {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\d+)}");

    private final UiLanguage language;
    private final Properties texts;
    private final String source;

    private UiTexts(UiLanguage language, Properties texts, String source) {
        this.language = language;
        this.texts = texts;
        this.source = source;
    }

    /**
     * Loads the texts of one language from {@code <package of anchor>/<name>_<lang>.properties}.
     */
    public static UiTexts load(Class<?> anchor, String name, UiLanguage language) {
        Objects.requireNonNull(anchor, "anchor");
        Objects.requireNonNull(language, "language");
        String file = name + "_" + language.tag() + ".properties";
        String source = anchor.getPackageName().replace('.', '/') + "/" + file;
        // The relative name resolves against the anchor's package. The source path is built only
        // for error messages.
        try (InputStream stream = anchor.getResourceAsStream(file)) {
            if (stream == null) {
                throw new MissingResourceException("No UI texts at " + source,
                        anchor.getName(), file);
            }
            Properties properties = new Properties();
            try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                properties.load(reader);
            }
            return new UiTexts(language, properties, source);
        } catch (IOException exception) {
            throw new UncheckedIOException("Cannot read UI texts " + source, exception);
        }
    }

    /** The language the texts are written in. Arabic values are UTF-8; legacy escapes still load. */
    public UiLanguage language() {
        return language;
    }

    /**
     * Looks up {@code key}, replacing every {@code {n}} by the rendering of {@code arguments[n]}.
     * A key absent from the bundle is a {@link MissingResourceException}.
     */
    public String get(String key, Object... arguments) {
        String text = texts.getProperty(key);
        if (text == null) {
            // No other language is tried, and the message names both the file and the key.
            throw new MissingResourceException("No text \"" + key + "\" in " + source, source, key);
        }
        // Without arguments the text is returned as written, so any "{0}" in it stays literal.
        if (arguments.length == 0) {
            return text;
        }
        Matcher placeholder = PLACEHOLDER.matcher(text);
        StringBuilder result = new StringBuilder();
        while (placeholder.find()) {
            // A placeholder with more digits than an int holds throws NumberFormatException.
            int index = Integer.parseInt(placeholder.group(1));
            // An index past the arguments keeps the placeholder. For example, "{3}" with two
            // arguments stays "{3}".
            String value = index < arguments.length
                    ? String.valueOf(arguments[index]) : placeholder.group();
            // Quoting keeps "$" and "\" in argument values literal instead of being read as group
            // references.
            placeholder.appendReplacement(result, Matcher.quoteReplacement(value));
        }
        return placeholder.appendTail(result).toString();
    }

    public String count(Counted noun, long n) {
        return noun.count(language, n, false);
    }

    /** Like {@link #count}, but in the form demanded by a preceding preposition. */
    public String countAfterPreposition(Counted noun, long n) {
        return noun.count(language, n, true);
    }

    /** Every key of this language. */
    public Set<String> keys() {
        // Callers cannot modify the returned set.
        return Collections.unmodifiableSet(texts.stringPropertyNames());
    }
}
