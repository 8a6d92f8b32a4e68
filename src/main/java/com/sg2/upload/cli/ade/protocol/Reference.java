/*
 * Holds one member of an ADE topology group for Jackson to read and write: null fields are left
 * out of the output and unknown input properties are skipped.
 */
package com.sg2.upload.cli.ade.protocol;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * One member of a topology group: the analysis it points to and its role in the group.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Reference {

    @JsonProperty("analysisReference")
    private AnalysisReference analysisReference;

    @JsonProperty("role")
    private String role;

    /**
     * Free-form JSON object: nested objects are read as maps and arrays as lists.
     */
    @JsonProperty("metadata")
    private Map<String, Object> metadata;

    public Reference() {
    }

    public AnalysisReference getAnalysisReference() { return analysisReference; }
    public void setAnalysisReference(AnalysisReference analysisReference) { this.analysisReference = analysisReference; }

    public String getRole() { return role; }
    public void setRole(String role) { this.role = role; }

    public Map<String, Object> getMetadata() { return metadata; }
    public void setMetadata(Map<String, Object> metadata) { this.metadata = metadata; }
}
