/*
 * Describes one pipeline configuration and renders it in two text forms. A pipeline is built
 * either by hand through createPipeline or from a lookup response by parsePipelineListFromJson.
 * The list parser reads data.findSgapipByLabel, rejects a body without it, and binds each array
 * element with a shared mapper that ignores unknown keys. toFlat gives a label-and-colon line for
 * display, and toString gives the brace form.
 */
package com.sg2.upload.cli.gen2.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Pipeline {

    public static final ObjectMapper mapper = new ObjectMapper();
    @JsonProperty("id")
    public Long id;
    @JsonProperty("active")
    public Boolean active;
    @JsonProperty("kitId")
    public Long kitId;
    @JsonProperty("analysisTypeId")
    public Long analysisTypeId;
    /**
     * The JSON key sampleTypeId fills the Java field experimentTypeId, so reading and writing use
     * sampleTypeId while code uses experimentTypeId.
     */
    @JsonProperty("sampleTypeId")
    public Long experimentTypeId;
    @JsonProperty("sequencerId")
    public Long sequencerId;
    @JsonProperty("dgName")
    public String dgName;
    @JsonProperty("paired")
    public Boolean paired;
    @JsonProperty("genePanel")
    public String genePanel;

    /**
     * Values are stored as given, with no checks. genePanel comes before paired in the argument
     * list, the reverse of the field order, so callers must pass them in that order.
     */
    public static Pipeline createPipeline(Long id, Boolean active, Long kitId, Long analysisTypeId, Long experimentTypeId,
                                          Long sequencerId, String dgName, String genePanel, Boolean paired) {
        Pipeline pipeline = new Pipeline();
        pipeline.id = id;
        pipeline.active = active;
        pipeline.kitId = kitId;
        pipeline.analysisTypeId = analysisTypeId;
        pipeline.experimentTypeId = experimentTypeId;
        pipeline.sequencerId = sequencerId;
        pipeline.dgName = dgName;
        pipeline.genePanel = genePanel;
        pipeline.paired = paired;
        return pipeline;

    }


    public static List<Pipeline> parsePipelineListFromJson(String json) throws JsonProcessingException {
        JsonNode root = mapper.readTree(json);
        JsonNode targetNode = root.path("data").path("findSgapipByLabel");

        if (targetNode.isMissingNode()) {
            throw new IllegalArgumentException("Error parsing response: " + json);
        }

        // The array node is written back to text and read as a List of Pipeline. An empty array
        // gives an empty list.
        return mapper.readValue(
                targetNode.toString(),
                mapper.getTypeFactory().constructCollectionType(List.class, Pipeline.class)
        );
    }

    /**
     * Null values print as the word null. For example, a pipeline with only id 7 set gives Id: 7,
     * Active: null, KitId: null, and so on through Paired: null.
     */
    public String toFlat() {
        return "Id: " + id + ", "
                + "Active: " + active + ", "
                + "KitId: " + kitId + ", "
                + "AnalysisTypeId: " + analysisTypeId + ", "
                + "ExperimentTypeId: " + experimentTypeId + ", "
                + "SequencerId: " + sequencerId + ", "
                + "DgName: " + dgName + ", "
                + "GenePanel: " + genePanel + ", "
                + "Paired: " + paired;
    }

    @Override
    public String toString() {
        return "Pipeline{" +
                "id=" + id +
                ", active=" + active +
                ", kitId=" + kitId +
                ", analysisTypeId=" + analysisTypeId +
                ", experimentTypeId=" + experimentTypeId +
                ", sequencerId=" + sequencerId +
                ", dgName='" + dgName + '\'' +
                ", genePanel='" + genePanel + '\'' +
                ", paired='" + paired + '\'' +
                '}';
    }
}
