/*
 * Holds one analysis result read from a response whose payload sits under a data field. Both
 * static readers parse the raw text with the shared mapper and look up a named field under data.
 * One binds that field to this class and the other reads it as a number. If the field is absent,
 * either reader raises IllegalArgumentException carrying the whole response.
 */
package com.sg2.upload.cli.gen2.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

/**
 * Nulls are left out when written and unknown JSON fields are skipped when read, so responses may
 * carry more fields than are listed here.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AnalysisResult {

    public static final ObjectMapper mapper = new ObjectMapper();
    /**
     * A field selection naming the attributes to request; BatchResult nests it inside its own
     * analysisResults selection, so editing it changes both.
     */
    public static final String QUERY_PARAMETERS = "id, analysisId, batchAnalysisResultId, files { id filename contentMd5 downloadable contentLength userRef hasWrappedEncryption createdAt ioType }";

    @JsonProperty("id")
    public Long id;

    @JsonProperty("clientId")
    public Long clientId;

    @JsonProperty("userRef")
    public String userRef;
    
    @JsonProperty("projectId")
    public Long projectId;

    @JsonProperty("orderId")
    public Long orderId;

    @JsonProperty("analysisId")
    public Long analysisId;

    @JsonProperty("batchAnalysisResultId")
    public Long batchAnalysisResultId;

    @JsonProperty("files")
    public List<FileContainer> files;
    
    @JsonProperty("allDownloadableFiles")
    public List<FileContainer> allDownloadableFiles;

    @JsonProperty("visuProcessDate")
    public String visuProcessDate;

    @JsonProperty("lastVisuDate")
    public String lastVisuDate;

    @JsonProperty("userComment")
    public String userComment;
    
    @JsonProperty("hasLowCoverage")
    public Boolean hasLowCoverage;

    @JsonProperty("inReportCount")
    public Long inReportCount;

    @JsonProperty("cnvCount")
    public Long cnvCount;
    
    @JsonProperty("hasCnv")
    public Boolean hasCnv;

    @JsonProperty("onlyCftrScreening")
    public Boolean onlyCftrScreening;

    public static AnalysisResult fromJson(String json) throws JsonProcessingException {
        JsonNode root = mapper.readTree(json);
        JsonNode targetNode = root.path("data").path("findAnalysisResults");
        // path never returns null, so an absent field shows up as a missing node, which is turned
        // into an exception here.
        if (targetNode.isMissingNode()) {
            throw new IllegalArgumentException("Error parsing response: " + json);
        }
        else {
            return mapper.treeToValue(targetNode, AnalysisResult.class);
        }
    }

    public static Long getAnalysisIdFromJson(String response) throws JsonProcessingException {
        JsonNode root = mapper.readTree(response);
        JsonNode targetNode = root.path("data").path("findRelevantAnalysisIdByGroupId");
        if (targetNode.isMissingNode()) {
            throw new IllegalArgumentException("Error parsing response: " + response);
        }
        // asLong also converts a numeric string and yields 0 for a value it cannot convert.
        return targetNode.asLong();
    }
}
