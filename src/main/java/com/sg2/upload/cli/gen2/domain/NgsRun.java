/*
 * Holds one NGS run as read from a query response and turns response bodies into run objects. The
 * field-selection strings are built once from a template whose samples block is filled from
 * Sample's own selection lists, so the fields asked for and the fields bound stay in step. Each
 * parser reads the body into a tree, steps to data and then an operation-named node, and binds
 * that node with one shared mapper that skips unknown keys.
 */
package com.sg2.upload.cli.gen2.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Date;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class NgsRun {
    public static  final String template =
            "id, userId, clientId, requestNumber, sequencerId, requestDate, userRef, status, samples { %s }";

    /**
     * The %s slot takes a sample list, e.g. QUERY_PARAMETERS_WITHOUT_FILES ends in samples { id
     * userRef experimentTypeId analysisTypeId kitId sgpPpiId sgaPmiId }.
     */
    public static final String QUERY_PARAMETERS = String.format(template, Sample.QUERY_PARAMETERS);
    public static final String QUERY_PARAMETERS_WITHOUT_FILES = String.format(template, Sample.QUERY_PARAMETERS_WITHOUT_FILES);

    public static final ObjectMapper mapper = new ObjectMapper();
    @JsonProperty("id")
    public Long id;
    @JsonProperty("userId")
    public Long userId;
    @JsonProperty("sequencerId")
    public Long sequencerId;
    @JsonProperty("requestDate")
    public Date requestDate;
    @JsonProperty("requestNumber")
    public Long requestNumber;
    @JsonProperty("userRef")
    public String userRef;
    @JsonProperty("status")
    public String status;
    /**
     * Bound by its field name, and filled only when the response includes the samples block.
     */
    public List<Sample> samples;


    public static NgsRun parseCreatedNgsRunFromJson(String json) throws JsonProcessingException {

        JsonNode root = mapper.readTree(json);
        // path never returns null, so a body lacking data or createNGSRun gives a missing node and
        // the exception below carries the whole body.
        JsonNode targetNode = root.path("data").path("createNGSRun");

        if (targetNode.isMissingNode()) {
            throw new IllegalArgumentException("Error parsing response: " + json);
        }

        return mapper.treeToValue(targetNode, NgsRun.class);
    }


    public static NgsRun parseNgsRunFromJson(String json) throws
            JsonProcessingException {

        JsonNode root = mapper.readTree(json);
        JsonNode targetNode = root.path("data").path("getNGSRun");

        if (targetNode.isMissingNode()) {
            throw new IllegalArgumentException("Error parsing response: " + json);
        }

        return mapper.treeToValue(targetNode, NgsRun.class);
    }

    public static List<NgsRun> parseNgsRunsFromSearchJson(String json)
            throws JsonProcessingException {

        JsonNode root = mapper.readTree(json);
        JsonNode targetNode = root.path("data").path("findNGSRunsByRunRefAndSampleUserRef");

        if (targetNode.isMissingNode()) {
            throw new IllegalArgumentException("Error parsing response: " + json);
        }

        // The array node is written back to text and read as a List of NgsRun, because a
        // collection type is needed to bind each element.
        return mapper.readValue(
                targetNode.toString(),
                mapper.getTypeFactory().constructCollectionType(List.class, NgsRun.class)
        );

    }
}
