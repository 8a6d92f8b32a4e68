package com.sg2.upload.cli.gen2.domain;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One lane of a legacy analysis: the local paths of read 1 and, when paired, read 2.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BarLegacyAnalysisFiles {

    @JsonProperty("r1")
    public String r1;

    /**
     * Null when not paired, and then left out of the JSON.
     */
    @JsonProperty("r2")
    public String r2;

    @Override
    public String toString() {
        return "BarLegacyAnalysisFiles{r1='" + r1 + "', r2='" + r2 + "'}";
    }
}
