/*
 * Serializes any object to pretty-printed JSON through one shared Jackson ObjectMapper, returning
 * it as a string, writing it to a file or printing it to standard output.
 */
package com.sg2.upload.cli.ade;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;

public class JsonUtil {

    private JsonUtil() {
        // Throwing here blocks instantiation even through reflection, since every method is
        // static.
        throw new IllegalStateException("Utility class");
    }

    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * Converts objects into a pretty-printed json string
     */
    public static String toJson (final Object obj) throws JsonProcessingException {
        return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(obj);
    }

    /**
     *  Writes object to a file
     *
     */
    public static void writeToFile(final File file, final Object obj) throws IOException {
        mapper.writerWithDefaultPrettyPrinter().writeValue(file, obj);
    }

    public static void write(final Object obj) throws JsonProcessingException {
        System.out.println(mapper.writerWithDefaultPrettyPrinter().writeValueAsString(obj));
    }
}
