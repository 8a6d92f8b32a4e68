package com.sg2.upload.cli.gen2.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.List;

/**
 * An analysis of one sample within a batch analysis, as returned by createAnalyses; the other
 * selected fields are ignored.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Analysis {


    /**
     * Boxed fields, so an absent value stays null rather than 0. NON_NULL then leaves it out when
     * written.
     */
    @JsonProperty("id")
    public Long id;
    @JsonProperty("batchAnalysisId")
    public Long batchAnalysisId;
    @JsonProperty("sampleId")
    public Long sampleId;
    @JsonProperty("pipId")
    public Long pipId;
    /**
     * The bundle serial number sent for the sample, if any.
     */
    @JsonProperty("boxLotNumber")
    public String boxLotNumber;

    public Long getId() {
        return id;
    }

    public Long getSampleId() {
        return sampleId;
    }

    /**
     * Reads the list under data.createAnalyses; an absent key throws.
     */
    public static List<Analysis> parseAnalysisListFromJson(String json) throws JsonProcessingException {
        // A JSON null under the key gives null, not an empty list. Extra selected fields are
        // dropped by ignoreUnknown.
        return GraphqlData.list(json, Analysis.class, "createAnalyses");
    }

    @Override
    public String toString() {
        return "Analysis{" +
                "id=" + id +
                ", batchAnalysisId=" + batchAnalysisId +
                ", sampleId=" + sampleId +
                ", pipId=" + pipId +
                ", boxLotNumber='" + boxLotNumber + '\'' +
                '}';
    }
}
