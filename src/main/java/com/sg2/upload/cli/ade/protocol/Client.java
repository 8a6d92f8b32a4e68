/*
 * Carries the client and user ids of an ADE request. Null fields are left out when written, and
 * unknown properties are skipped when read.
 */
package com.sg2.upload.cli.ade.protocol;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The client and user an ADE request is made for.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Client {

    /**
     * Boxed Long lets an unset id stay null and be omitted, unlike a primitive that would send 0.
     */
    @JsonProperty("id")
    private Long id;

    @JsonProperty("userId")
    private Long userId;

    public Client() {
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }

    public Long getUserId() { return userId; }
    public void setUserId(Long userId) { this.userId = userId; }
}
