package com.sg2.ddm.client.to;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * What a token is asked for: the service and the roles.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TokenKind {
    public String service;
    /**
     * Null, not empty, when the JSON has no roles key.
     */
    public java.util.List<String> roles;
}
