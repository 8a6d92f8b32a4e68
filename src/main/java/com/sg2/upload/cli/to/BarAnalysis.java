/*
 * Jackson binds each key of one entry of a Bar run's analyses list to the public field of the same
 * name, so the JsonProperty values, not the Java names, fix the keys read from legacy input.
 */
package com.sg2.upload.cli.to;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * One analysis of a legacy run JSON.
 */
public class BarAnalysis {

    @JsonProperty("user_ref")
    public String user_ref;

    @JsonProperty("patient_first_name")
    public String patient_first_name;

    @JsonProperty("patient_last_name")
    public String patient_last_name;

    @JsonProperty("kit")
    public String kit;

    @JsonProperty("mid")
    public String mid;

    @JsonProperty("pairend")
    public boolean pairend;

    @JsonProperty("analysis_type")
    public String analysis_type;

    @JsonProperty("experiment_type")
    public String experiment_type;

    /**
     * One entry per lane, each a BarAnalysisFiles.
     */
    @JsonProperty("files")
    public List<BarAnalysisFiles> files;
}
