package com.sg2.ddm.client.to;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A service token issued by DDM, with the service it targets.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Token {
    public String key;
    /**
     * Null when the reply has no target, so check it before reading target.service.
     */
    public Target target;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Target {
        public String service;
    }
}
