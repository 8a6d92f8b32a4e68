/*
 * Jackson DTO pairing a topology definition with a list of references. Null values are left out of
 * serialized JSON, and unknown incoming keys are ignored.
 */
package com.sg2.upload.cli.ade.protocol;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Represents the topology data for an ADE protocol payload.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Topology {

    @JsonProperty("definition")
    private TopologyDefinition definition;

    /**
     * A null list is omitted on output, while an empty list is written as an empty array.
     */
    @JsonProperty("references")
    private List<Reference> references;

    public Topology() {
    }

    public TopologyDefinition getDefinition() { return definition; }
    public void setDefinition(TopologyDefinition definition) { this.definition = definition; }

    public List<Reference> getReferences() { return references; }
    public void setReferences(List<Reference> references) { this.references = references; }
}
