package com.sg2.ddm.client.to.svc;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Where a client's SGA lives: its address and region code.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Origin {
    /**
     * Stored as given; it is not canonicalized like the IAM hosts.
     */
    public String url;
    public String source;
}
