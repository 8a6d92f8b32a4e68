package com.sg2.upload.cli.ade.protocol;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Points to an analysis of the same request by its sample id (the MID, e.g. "S3").
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AnalysisReference {

    /**
     * Written as "sampleId"; left out of the JSON when null.
     */
    @JsonProperty("sampleId")
    private String sampleId;

    public AnalysisReference() {
    }

    public String getSampleId() { return sampleId; }
    public void setSampleId(String sampleId) { this.sampleId = sampleId; }
}
