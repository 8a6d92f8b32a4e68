/*
 * Result of one service health check; the JSON carries the endpoint, status and message but not
 * isReachable.
 */
package com.sg2.upload.cli.daemon.connection;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Whether one service answered its health check.
 */
public class ConnectionReport {
    public String endpoint;
    @JsonProperty
    public ConnectionStatus reachable;
    public String message;

    @JsonIgnore
    public boolean isReachable() {
        // UNKNOWN and null count as not reachable.
        return reachable == ConnectionStatus.OK;
    }
}
