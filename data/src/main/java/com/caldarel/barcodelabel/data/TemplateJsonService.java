/*
 * Reads and writes whole label templates as JSON, from files or strings, through one Jackson
 * ObjectMapper held by the instance; both write methods pretty-print their output. The no-argument
 * constructor supplies a preset mapper, and the other accepts one the caller has configured.
 */
package com.caldarel.barcodelabel.data;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.caldarel.barcodelabel.model.LabelTemplate;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;

/**
 * Jackson-backed persistence for complete label templates.
 */
public final class TemplateJsonService {
    private final ObjectMapper mapper;

    public TemplateJsonService() {
        this(defaultMapper());
    }

    /**
     * A null mapper is rejected here, so every read and write can use the field without checks.
     */
    public TemplateJsonService(ObjectMapper mapper) {
        this.mapper = Objects.requireNonNull(mapper, "mapper");
    }

    public LabelTemplate read(Path path) throws IOException {
        return mapper.readValue(path.toFile(), LabelTemplate.class);
    }

    public LabelTemplate read(String json) throws IOException {
        return mapper.readValue(json, LabelTemplate.class);
    }

    public void write(Path path, LabelTemplate template) throws IOException {
        Objects.requireNonNull(path, "path");
        Objects.requireNonNull(template, "template");
        mapper.writerWithDefaultPrettyPrinter().writeValue(path.toFile(), template);
    }

    public String write(LabelTemplate template) throws IOException {
        return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(template);
    }

    private static ObjectMapper defaultMapper() {
        // JavaTimeModule handles java.time values, which are written as ISO-style text rather than
        // numeric timestamps, and unknown JSON properties are ignored on read so files with extra
        // fields still load.
        return new ObjectMapper()
                .registerModule(new JavaTimeModule())
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    }
}
