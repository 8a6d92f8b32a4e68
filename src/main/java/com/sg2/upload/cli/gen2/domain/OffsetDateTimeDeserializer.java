/*
 * Reads a timestamp written as seconds, a dot and a fraction, and returns it at UTC. For example,
 * 1700000000.250 gives epoch second 1700000000 plus 250 nanoseconds. Text without a dot, or with
 * non-digits on either side of it, makes the parse throw.
 */
package com.sg2.upload.cli.gen2.domain;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

public class OffsetDateTimeDeserializer extends JsonDeserializer<OffsetDateTime> {
    @Override
    public OffsetDateTime deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        String timestamp = p.getText();
        Instant instant = Instant.ofEpochSecond(
                Long.parseLong(timestamp.split("\\.")[0]),
                Long.parseLong(timestamp.split("\\.")[1])
        );
        return OffsetDateTime.ofInstant(instant, ZoneOffset.UTC);
    }
}
