package com.sg2.upload.cli.gen2.domain;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

/**
 * Reads the part of a GraphQL reply found under "data" and the given field names; an absent part
 * throws IllegalArgumentException, a JSON null gives null.
 */
final class GraphqlData {
    /**
     * Shared, with default settings, so unknown properties fail unless the target class ignores
     * them.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    private GraphqlData() {
    }

    static <T> T one(String json, Class<T> type, String... path) throws JsonProcessingException {
        // A JSON null at the path gives null.
        return mapper.treeToValue(at(json, path), type);
    }

    static <T> List<T> list(String json, Class<T> type, String... path) throws JsonProcessingException {
        // Reads the node back through its text to get a typed list. A JSON null gives null, and an
        // empty array gives an empty list.
        return mapper.readValue(at(json, path).toString(), mapper.getTypeFactory().constructCollectionType(List.class, type));
    }

    private static JsonNode at(String json, String... path) throws JsonProcessingException {
        // Once a step is missing, every later path call stays missing, so one check after the loop
        // covers the whole path.
        JsonNode node = mapper.readTree(json).path("data");
        for (String field : path) {
            node = node.path(field);
        }
        if (node.isMissingNode()) {
            throw new IllegalArgumentException("Error parsing response: " + json);
        }
        return node;
    }
}
