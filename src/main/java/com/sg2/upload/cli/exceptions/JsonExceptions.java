package com.sg2.upload.cli.exceptions;

import com.fasterxml.jackson.databind.JsonNode;
import com.sg2.commons.lib.exceptions.SGExFactory;

/**
 * Turns the "data" node of a BAR API error reply, {"status","title","description"}, into the
 * matching SGEx.
 */
public final class JsonExceptions {

    private JsonExceptions() {
    }

    /**
     * A missing node (null) or one without those fields gives an internal error carrying the node
     * text as its description.
     */
    public static RuntimeException buildException(JsonNode data) {
        // String.valueOf gives the text "null" for a null node instead of throwing. Any other node
        // gives its JSON text.
        return SGExFactory.get(String.valueOf(data));
    }
}
