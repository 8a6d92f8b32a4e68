package com.sg2.upload.cli.ade.protocol;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The request block of an ADE payload: run definition, analyses, topology and state.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Request {

    @JsonProperty("definition")
    private RequestDefinition definition;

    /**
     * Null when the property is absent from the input. NON_NULL then drops it from the output as
     * well.
     */
    @JsonProperty("analyses")
    private List<Analysis> analyses;

    /**
     * A missing property stays null; the topology checks then fail on it.
     */
    @JsonProperty("topology")
    private List<Topology> topology;

    /**
     * Set to null by the builder, so it is left out of the output.
     */
    @JsonProperty("state")
    private String state;

    /**
     * No-argument constructor for Jackson. All fields start as null, so an empty object writes as
     * {}.
     */
    public Request() {
    }

    public RequestDefinition getDefinition() { return definition; }
    public void setDefinition(RequestDefinition definition) { this.definition = definition; }

    public List<Analysis> getAnalyses() { return analyses; }
    public void setAnalyses(List<Analysis> analyses) { this.analyses = analyses; }

    public List<Topology> getTopology() { return topology; }
    public void setTopology(List<Topology> topology) { this.topology = topology; }

    public String getState() { return state; }
    public void setState(String state) { this.state = state; }
}
