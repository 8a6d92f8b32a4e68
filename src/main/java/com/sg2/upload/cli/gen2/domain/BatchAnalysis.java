package com.sg2.upload.cli.gen2.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The batch analysis request made for an NGS run. It is also stored in the local upload file, so
 * it has only public fields: what is written is read back by the strict upload mapper.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class BatchAnalysis {

    /**
     * Shared, default settings. ignoreUnknown on the class lets extra reply fields through.
     */
    public static final ObjectMapper mapper = new ObjectMapper();
    /**
     * Fields selected in the GraphQL query. Each must match a property below to be filled.
     */
    public static final String QUERY_PARAMETERS = "id ngsRunId status";

    @JsonProperty("id")
    public Long id;
    @JsonProperty("ngsRunId")
    public Long ngsRunId;
    @JsonProperty("status")
    public String status;

    /**
     * Reads data.createBatchAnalysis; an absent key throws.
     */
    public static BatchAnalysis fromJson(String json) throws JsonProcessingException {
        JsonNode root = mapper.readTree(json);
        JsonNode targetNode = root.path("data").path("createBatchAnalysis");

        // path never returns null, so an absent key shows as a missing node. A JSON null passes
        // this check and yields null.
        if (targetNode.isMissingNode()) {
            throw new IllegalArgumentException("Error parsing response: " + json);
        }

        return mapper.treeToValue(targetNode, BatchAnalysis.class);
    }

    @Override
    public String toString() {
        return "BatchAnalysis{id=" + id + ", ngsRunId=" + ngsRunId + ", status='" + status + "'}";
    }
}
