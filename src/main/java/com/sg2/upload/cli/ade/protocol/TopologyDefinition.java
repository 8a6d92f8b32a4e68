package com.sg2.upload.cli.ade.protocol;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The kind of a topology group, such as "mys", "tumorNormal" or "multiLibrary".
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TopologyDefinition {

    /**
     * Kept as read. A null type is left out when written, and unknown sibling properties are
     * ignored on read.
     */
    @JsonProperty("type")
    private String type;

    public TopologyDefinition() {
    }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
}
