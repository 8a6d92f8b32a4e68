/*
 * Holds one sample of a run and turns the several response shapes that carry samples into objects.
 * The two selection strings here also feed NgsRun's query template. Adding a field therefore means
 * changing the selection string, adding a field with its JsonProperty, and updating toString
 * together. The four static parsers follow one pattern: read the body as a tree, step to data and
 * an operation-named node, fail with the whole body if that node is absent, then bind either one
 * object or a list.
 */
package com.sg2.upload.cli.gen2.domain;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

/**
 * No ignoreUnknown is set here, so with the unconfigured mapper a response key that has no
 * matching property makes binding throw. One example is a field added to a selection string but
 * not to this class.
 */
public class Sample {
    /**
     * Asks for every sample field plus a nested files block. That block is what fills the files
     * list below.
     */
    public static final String QUERY_PARAMETERS = "id userRef experimentTypeId analysisTypeId kitId sgpPpiId sgaPmiId batchMidAlt files { id filename userLocalPath contentLength status downloadable contentMd5 }";
    /**
     * The same selection without batchMidAlt and the files block, so samples read with it leave
     * batchMidAlt and files null.
     */
    public static final String QUERY_PARAMETERS_WITHOUT_FILES = "id userRef experimentTypeId analysisTypeId kitId sgpPpiId sgaPmiId";
    public static final ObjectMapper mapper = new ObjectMapper();
    @JsonProperty("id")
    public Long id;
    @JsonProperty("userRef")
    public String userRef;
    @JsonProperty("experimentTypeId")
    public Long experimentTypeId;
    @JsonProperty("analysisTypeId")
    public Long analysisTypeId;
    @JsonProperty("kitId")
    public Long kitId;
    @JsonProperty("sgpPpiId")
    public String sgpPpiId;
    @JsonProperty("sgaPmiId")
    public String sgaPmiId;
    @JsonProperty("batchMidAlt")
    public String batchMidAlt;
    @JsonProperty("files")
    public List<FileEntry> files;

    public void setId(Long id) {
        this.id = id;
    }

    public String getUserRef() {
        return userRef;
    }

    public void setUserRef(String userRef) {
        this.userRef = userRef;
    }

    public Long getExperimentTypeId() {
        return experimentTypeId;
    }

    public void setExperimentTypeId(Long experimentTypeId) {
        this.experimentTypeId = experimentTypeId;
    }

    public Long getAnalysisTypeId() {
        return analysisTypeId;
    }

    public void setAnalysisTypeId(Long analysisTypeId) {
        this.analysisTypeId = analysisTypeId;
    }

    public Long getKitId() {
        return kitId;
    }

    public void setKitId(Long kitId) {
        this.kitId = kitId;
    }

    public String getSgpPpiId() {
        return sgpPpiId;
    }

    public void setSgpPpiId(String sgpPpiId) {
        this.sgpPpiId = sgpPpiId;
    }

    public String getSgaPmiId() {
        return sgaPmiId;
    }

    public void setSgaPmiId(String sgaPmiId) {
        this.sgaPmiId = sgaPmiId;
    }

    public List<FileEntry> getFiles() {
        return files;
    }

    public void setFiles(List<FileEntry> files) {
        this.files = files;
    }

    public String getBatchMidAlt() {
        return batchMidAlt;
    }

    public void setBatchMidAlt(String batchMidAlt) {
        this.batchMidAlt = batchMidAlt;
    }

    public static Sample parseSingleFromJson(String json) throws JsonProcessingException {
        JsonNode root = mapper.readTree(json);
        // createSample holds a single object, so it is bound straight from the tree with no list
        // type.
        JsonNode targetNode = root.path("data").path("createSample");

        if (targetNode.isMissingNode()) {
            throw new IllegalArgumentException("Error parsing response: " + json);
        }

        return mapper.treeToValue(targetNode, Sample.class);
    }

    public static List<Sample> parseMultipleFromJson(String json) throws JsonProcessingException {

        JsonNode root = mapper.readTree(json);
        JsonNode targetNode = root.path("data").path("createSamples");

        if (targetNode.isMissingNode()) {
            throw new IllegalArgumentException("Error parsing response: " + json);
        }

        // The array is written back to text and read as a List of Sample. The three list parsers
        // differ only in the operation key they step to.
        return mapper.readValue(
                targetNode.toString(),
                mapper.getTypeFactory().constructCollectionType(List.class, Sample.class)
        );

    }

    public static List<Sample> parseSamplesFromJson(String json) throws JsonProcessingException {

        JsonNode root = mapper.readTree(json);
        // Used for samples fetched by their ids. The body has the same array shape as in
        // parseMultipleFromJson.
        JsonNode targetNode = root.path("data").path("findSamplesByIds");

        if (targetNode.isMissingNode()) {
            throw new IllegalArgumentException("Error parsing response: " + json);
        }

        return mapper.readValue(
                targetNode.toString(),
                mapper.getTypeFactory().constructCollectionType(List.class, Sample.class)
        );

    }

    public static List<Sample> parseListFromJson(String json) throws JsonProcessingException {
        JsonNode root = mapper.readTree(json);
        // Used for the samples of one run. A missing findSamplesByNgsRun key throws, while an
        // empty array gives an empty list.
        JsonNode targetNode = root.path("data").path("findSamplesByNgsRun");

        if (targetNode.isMissingNode()) {
            throw new IllegalArgumentException("Error parsing response: " + json);
        }

        return mapper.readValue(
                targetNode.toString(),
                mapper.getTypeFactory().constructCollectionType(List.class, Sample.class)
        );
    }

    public Long getId() {
        return this.id;
    }

    @Override
    public String toString() {
        // Keys print in snake_case while the JSON uses camelCase. The files value prints through
        // the list's toString of each entry.
        return "Sample(id=" + this.id + ", user_ref=" + this.userRef + ", experiment_type_id=" + this.experimentTypeId + ", analysis_type_id=" + this.analysisTypeId + ", kit_id=" + this.kitId + ", sgp_ppi_id=" + this.sgpPpiId + ", sga_pmi_id=" + this.sgaPmiId + ", files=" + this.files + ", batch_mid_alt=" + this.batchMidAlt + ")";
    }


}
