/*
 * Produces a file listing that joins platform file attributes with analysis details.
 * getAnalysisIds collects the entity ids of the files' SGAANA associations. mergeJson combines
 * each file with the matching element of a JSON array of analyses into one JSON array string, and
 * format either returns that string unchanged or flattens it into semicolon-separated lines. A
 * file is linked to an analysis when its SGAANA association's entity id equals the analysis node's
 * analysisId field.
 */
package com.sg2.upload.cli.gen2.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sg2.upload.cli.gen2.domain.EntityType;
import com.sg2.upload.cli.gen2.domain.FileAssociation;
import com.sg2.upload.cli.gen2.domain.PlatformFileAttributes;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class FilteredFilesHelper {

    private static final Logger logger = LoggerFactory.getLogger(FilteredFilesHelper.class);
    /**
     * Shared by all calls to build, write and read JSON.
     */
    private static final ObjectMapper mapper = new ObjectMapper();
    public static final String ANALYSIS_ID = "analysisId";
    public static final String USER_REF = "userRef";

    /**
     * Every SGAANA association of every file contributes its entity id, in file order and then
     * association order. Ids are not deduplicated, so two files linked to analysis 7 give [7, 7].
     */
    public List<Long> getAnalysisIds(List<PlatformFileAttributes> files) {
        return files
                .stream()
                .flatMap(file -> file.getFileAssociations().stream())
                .filter(association -> EntityType.SGAANA.equals(association.getEntityType()))
                .map(FileAssociation::getEntityId)
                .collect(Collectors.toList());
    }

    public String mergeJson(List<PlatformFileAttributes> fileAttributesList, JsonNode analysisResult) {

        // Looks up analyses by their analysisId. When analysisResult is not an array the map stays
        // empty and every file gets null analysisId and userRef; if two analyses share an id, the
        // later one wins.
        Map<Long, JsonNode> entityIdToAnalysisMap = new HashMap<>();
        if (analysisResult.isArray()) {
            for (JsonNode node : analysisResult) {
                long id = node.get(ANALYSIS_ID).asLong();
                entityIdToAnalysisMap.put(id, node);
            }
        }

        // Mapping file + associated analysis to output as Json
        List<ObjectNode> mergedResults = fileAttributesList.stream().map(file -> {

            // explicitly extract all the fields from the platform gen 2 file attributes
            long fileId = file.getId();
            // Fields are copied one by one to give the shape that format reads. contentLength and
            // contentMd5 are left out when there are no data attributes, while analysisId, userRef
            // and createdAt are always written, as null when unknown.
            ObjectNode mergedNode = mapper.createObjectNode();
            mergedNode.put("id", fileId);
            mergedNode.put("downloadable", file.isDownloadable());
            if (file.getFileAttributes() != null) {
                mergedNode.put("filename", file.getFileAttributes().getName());
                mergedNode.put("name", file.getFileAttributes().getName()); // same value as filename
                if (file.getFileAttributes().getDataAttributes() != null) {
                    mergedNode.put("contentLength", file.getFileAttributes().getDataAttributes().length);
                    mergedNode.put("contentMd5", file.getFileAttributes().getDataAttributes().getCheckSum());
                }
            }
            mergedNode.put("hasWrappedEncryption", file.isHasWrappedEncryption());
            LocalDateTime createdAt = file.getCreatedAt() != null ? file.getCreatedAt().toLocalDateTime() : null;
            // The local date-time is read as UTC and printed as an ISO-8601 instant ending in Z; a
            // missing creation time is written as JSON null.
            String creationDate = createdAt != null ? createdAt.atZone(ZoneOffset.UTC).toInstant().toString() : null;
            mergedNode.put("createdAt", creationDate);

            // Analysis attributes
            Long entityId = file.getFileAssociations() != null ?
                    file.getFileAssociations()
                            .stream()
                            .filter(assoc -> assoc != null && EntityType.SGAANA.equals(assoc.getEntityType()))
                            .map(FileAssociation::getEntityId)
                            .findFirst().orElse(null) : null;

            // Only the first SGAANA association of a file is used. Files with none, or whose
            // analysis is absent from the result, get null analysisId and userRef.
            JsonNode analysisNode = entityId != null ? entityIdToAnalysisMap.get(entityId) : null;
            // analysisId is read from the analysis node, not from the association, so it stays
            // null unless a matching analysis was found.
            mergedNode.put(ANALYSIS_ID, analysisNode != null && analysisNode.has(ANALYSIS_ID) ? analysisNode.get(ANALYSIS_ID).asLong() : null);
            mergedNode.put(USER_REF, analysisNode != null && analysisNode.has(USER_REF) ? analysisNode.get(USER_REF).asText() : null);
            return mergedNode;
        }).collect(Collectors.toList());

        try {
            return mapper.writeValueAsString(mergedResults);
        } catch (Exception e) {
            logger.error("Error in merging json", e);
        }
        // Reached only when serialization failed; the error is logged and an empty JSON array is
        // returned instead.
        return "[]";
    }


    /**
     * With flat false the input is returned unchanged. Otherwise each element of the JSON array
     * becomes one semicolon-separated line under a ten-column header, and the first and third
     * columns both come from name.
     */
    public String format(String jsonOutput, boolean flat) throws Exception{

        logger.info("JSON data :\n{}", jsonOutput);

        // full json output
        if (!flat) {
            return jsonOutput;
        }
        // otherwise, we simply map the json data in a flat structure
        StringBuilder flatOutput = new StringBuilder();
        flatOutput.append("fileName;id;name;contentLength;contentMd5;hasWrappedEncryption;downloadable;analysisId;userRef;createdAt").append('\n');

        for (JsonNode nextFile : mapper.readTree(jsonOutput)) {
            flatOutput.append(getTextOrEmpty(nextFile, "name"));
            // id is read without a fallback; mergeJson always writes it.
            flatOutput.append(';').append(nextFile.get("id").asText());
            flatOutput.append(';').append(getTextOrEmpty(nextFile, "name"));
            flatOutput.append(';').append(getTextOrEmpty(nextFile, "contentLength"));
            flatOutput.append(';').append(getTextOrEmpty(nextFile, "contentMd5"));
            flatOutput.append(';').append(getTextOrEmpty(nextFile, "hasWrappedEncryption"));
            flatOutput.append(';').append(getTextOrEmpty(nextFile, "downloadable"));
            // A field holding JSON null prints as the text null rather than empty. A file with no
            // analysis therefore shows null here and in userRef, while a missing contentLength
            // shows nothing.
            flatOutput.append(';').append(getTextOrEmpty(nextFile, ANALYSIS_ID));
            flatOutput.append(';').append(getTextOrEmpty(nextFile, USER_REF));
            flatOutput.append(';').append(getTextOrEmpty(nextFile, "createdAt"));
            flatOutput.append("\n");
        }

        return flatOutput.toString();
    }

    /**
     * Returns "" only when the attribute is absent; a JSON null node yields "null" through asText.
     */
    private static String getTextOrEmpty(JsonNode node, String attribute) {
        JsonNode val = node.get(attribute);
        return val == null ? "" : val.asText();
    }
}
