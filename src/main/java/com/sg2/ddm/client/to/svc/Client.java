/*
 * Holds a client read from DDM JSON, skipping unknown properties. The list starts empty, so a
 * reply without clientPipelines gives no active pipelines instead of failing.
 */
package com.sg2.ddm.client.to.svc;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A client (laboratory) with its origin and its pipelines.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Client {
    public long id;
    public String salesforceId;
    public Origin origin;
    public boolean sequencingPartner;
    public List<ClientPipeline> clientPipelines = new ArrayList<>();

    /**
     * Returns a new list with only the entries whose active flag is set; three pipelines with one
     * active give a list of one.
     */
    public List<ClientPipeline> activeClientPipelines() {
        return clientPipelines.stream().filter(p -> p.active).collect(Collectors.toList());
    }
}
