package com.sg2.commons.lib.exceptions;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Builds the exception that matches an error reply of a service. The reply is read as JSON with
 * "status", "title" and "description" (or "message"); any other body becomes an internal error
 * that carries the body as its description.
 */
public final class SGExFactory {
    private static final ObjectMapper mapper = new ObjectMapper();

    private SGExFactory() {
    }

    public static SGEx get(String responseBody) {
        JsonNode node;
        try {
            node = mapper.readTree(responseBody);
        } catch (Exception e) {
            // Null, empty and non-JSON bodies all end up as the internal error below.
            node = null;
        }
        if (node == null || !node.isObject()) {
            return new SGEx_InternalError("Unexpected reply", responseBody);
        }
        String title = node.path("title").asText(null);
        // description wins over message, and with neither the raw body is used. A JSON null
        // description gives the text "null".
        String description = node.has("description") ? node.get("description").asText() : node.path("message").asText(responseBody);
        // A missing or non-numeric status counts as 500. Codes without a case, such as 503, also
        // become internal errors.
        switch (node.path("status").asInt(500)) {
            case 400: return new SGEx_BadRequest(title, description);
            case 401: return new SGEx_Unauthorized(title, description);
            // 403, 409 and 422 drop the title that was sent and take their status's reason phrase.
            case 403: return new SGEx_Forbidden(description);
            case 404: return new SGEx_NotFound(title, description);
            case 409: return new SGEx_Conflict(description);
            case 422: return new SGEx_UnprocessableRequest(description);
            default: return new SGEx_InternalError(title, description);
        }
    }
}
