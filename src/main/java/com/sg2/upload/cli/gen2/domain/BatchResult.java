/*
 * Holds one batch result with its files and nested analysis results, read from a response whose
 * payload sits under a data field. Both readers parse the text with the shared mapper. Either one
 * throws IllegalArgumentException with the raw response when its expected field is absent.
 */
package com.sg2.upload.cli.gen2.domain;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class BatchResult {
    public static final ObjectMapper mapper = new ObjectMapper();
    public static final String template = "id, batchAnalysisId, files { id filename contentMd5 downloadable contentLength userRef createdAt ioType }, analysisResults { %s }";
    /**
     * Built once at class load by placing AnalysisResult.QUERY_PARAMETERS inside the braces after
     * analysisResults.
     */
    public static final String QUERY_PARAMETERS = String.format(template, AnalysisResult.QUERY_PARAMETERS);

    @JsonProperty("id")
    public Long id;

    @JsonProperty("batchAnalysisId")
    public Long batchAnalysisId;

    @JsonProperty("files")
    public List<FileContainer> files;

    @JsonProperty("analysisResults")
    public List<AnalysisResult> analysisResults;

    public static BatchResult fromJson(String json) throws JsonProcessingException {
        JsonNode root = mapper.readTree(json);
        JsonNode targetNode = root.path("data").path("findBatchResults");
        if (targetNode.isMissingNode()) {
            throw new IllegalArgumentException("Error parsing response: " + json);
        } else {
            return mapper.treeToValue(targetNode, BatchResult.class);
        }
    }

    public static List<BatchResult> findNGSRunsByRunRefAndSampleUserRef(String json) throws IOException {

        JsonNode root = mapper.readTree(json);
        JsonNode targetNode = root.path("data").path("findNGSRunsByRunRefAndSampleUserRef");

        if (targetNode.isMissingNode()) {
            throw new IllegalArgumentException("Error parsing response: " + json);
        } else if (targetNode.isArray()) {
            return mapper.readerForListOf(BatchResult.class).readValue(targetNode);
        } else {
            BatchResult singleResult = mapper.treeToValue(targetNode, BatchResult.class);
            return Collections.singletonList(singleResult);
        }
    }
}
