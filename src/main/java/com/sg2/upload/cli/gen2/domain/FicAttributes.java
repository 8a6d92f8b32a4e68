/*
 * Binds a JSON object holding a read URI and nested file attributes, which in turn carry a name
 * plus checksum and length, so one fromJson call builds the whole object chain.
 */
package com.sg2.upload.cli.gen2.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class FicAttributes {

    public static final ObjectMapper mapper = new ObjectMapper();

    @JsonProperty("readUri")
    String readUri;

    @JsonProperty("attributes")
    FileAttributes attributes;

    public FicAttributes() {
    }

    public FicAttributes(String readUri, FileAttributes attributes) {
        this.readUri = readUri;
        this.attributes = attributes;
    }

    public FileAttributes getAttributes() {
        return attributes;
    }

    public String getReadUri() {
        return readUri;
    }

    public static FicAttributes fromJson(String json) throws JsonProcessingException {
        JsonNode root = mapper.readTree(json);
        // Only a literal JSON null at the top level is rejected here; malformed text makes
        // readTree throw JsonProcessingException instead.
        if (root.isNull()) {
            throw new IllegalArgumentException("Error parsing response: " + json);
        } else {
            return mapper.treeToValue(root, FicAttributes.class);
        }
    }
}
