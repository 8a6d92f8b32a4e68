package com.sg2.upload.cli.gen2.domain;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.List;

/**
 * A pipeline enabled for a client (accounts service), linking the client to a catalogue pipeline.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SgacltPipeline {


    @JsonProperty("id")
    public Long id;
    /**
     * Id of the client this pipeline is enabled for.
     */
    @JsonProperty("sgacltId")
    public Long sgacltId;
    /**
     * Id of the catalogue pipeline (Pipeline.id).
     */
    @JsonProperty("sgapipId")
    public Long sgapipId;
    /**
     * Only selected by the single-pipeline query; null in list results.
     */
    @JsonProperty("solutionType")
    public SgacltPipelineSolutionTypeEnum solutionType;

    public enum SgacltPipelineSolutionTypeEnum {
        BUNDLE_SOLUTION;

        /**
         * Solution types the client has no constant for read as null instead of failing the
         * parse.
         */
        @JsonCreator
        public static SgacltPipelineSolutionTypeEnum fromValue(String value) {
            // Compares the exact constant name, so a value in a different case and a null input
            // both fall through to null.
            for (SgacltPipelineSolutionTypeEnum type : values()) {
                if (type.name().equals(value)) {
                    return type;
                }
            }
            // This leaves solutionType null, the same as when the field was not selected, so the
            // two cases cannot be told apart.
            return null;
        }
    }

    public Long getSgapipId() {
        return sgapipId;
    }

    public SgacltPipelineSolutionTypeEnum getSolutionType() {
        return solutionType;
    }

    /**
     * Reads the list under data.findSgacltPipelinesByClientId; an absent key throws.
     */
    public static List<SgacltPipeline> parsePipelineListFromJson(String json) throws JsonProcessingException {
        // When the client has no pipelines, the empty array gives an empty list.
        return GraphqlData.list(json, SgacltPipeline.class, "findSgacltPipelinesByClientId");
    }

    /**
     * Reads data.findSgacltPipelineByClientIdAndPipelineId; a JSON null there (pipeline not
     * enabled for the client) returns null.
     */
    public static SgacltPipeline parsePipelineFromJson(String json) throws JsonProcessingException {
        // Callers must check for null before calling getSgapipId or getSolutionType.
        return GraphqlData.one(json, SgacltPipeline.class, "findSgacltPipelineByClientIdAndPipelineId");
    }

    @Override
    public String toString() {
        return "SgacltPipeline{" +
                "id=" + id +
                ", sgacltId=" + sgacltId +
                ", sgapipId=" + sgapipId +
                ", solutionType=" + solutionType +
                '}';
    }
}
