package com.sg2.ddm.client.to.svc;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A pipeline enabled for a client, switched on or off.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ClientPipeline {
    /**
     * Client.activeClientPipelines keeps only the entries that have this set.
     */
    public boolean active;
    public Pipeline pipeline;
}
