/*
 * Holds the client, analysis, project, order and group ids read from an interpretation metadata
 * response; unknown keys are skipped, and any id absent from the JSON stays null.
 */
package com.sg2.upload.cli.gen2.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class InterpretationMetadataResult {
    @JsonProperty("clientId")
    public Long clientId;

    @JsonProperty("analysisId")
    public Long analysisId;

    @JsonProperty("projectId")
    public Long projectId;

    @JsonProperty("orderId")
    public Long orderId;

    @JsonProperty("groupId")
    public Long groupId;
}
