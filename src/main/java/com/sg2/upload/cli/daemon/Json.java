/*
 * Wraps one shared Jackson ObjectMapper and turns its checked JsonProcessingException into
 * UncheckedIOException, so callers need no throws clause.
 */
package com.sg2.upload.cli.daemon;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UncheckedIOException;

/**
 * The daemon's messages to and from JSON.
 */
public final class Json {
    /**
     * Default settings: null fields are written, and unknown properties fail unless the target
     * type ignores them.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    private Json() {
    }

    public static <T> T deserialize(String json, Class<T> type) {
        try {
            return mapper.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String serialize(Object value) {
        try {
            return mapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }
}
