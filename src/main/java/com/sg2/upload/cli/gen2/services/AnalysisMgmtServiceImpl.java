/*
 * Builds GraphQL request bodies for the analysis management endpoint by string formatting, sends
 * them through the injected GraphqlService and turns the responses into domain objects or log
 * lines. createBatchAnalysis returns a BatchAnalysis whose id addAnalyses and startBatchAnalysis
 * then put into their own mutations, while the group and relevant-analysis calls stand apart.
 * Failures are logged and rethrown as AnalysisMgmtServiceException carrying the query text, except
 * that createAnalysisGroup only logs an IllegalArgumentException. Numeric ids go in with %d, and
 * text values are escaped with Jackson's JsonStringEncoder.
 */
package com.sg2.upload.cli.gen2.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.sg2.upload.cli.gen2.domain.Analysis;
import com.sg2.upload.cli.gen2.domain.AnalysisResult;
import com.sg2.upload.cli.gen2.domain.BatchAnalysis;
import com.sg2.upload.cli.gen2.domain.Group;
import com.sg2.upload.cli.gen2.domain.GroupRelation;
import com.sg2.upload.cli.gen2.domain.NgsRun;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service for managing analyses via the GraphQL API
 */
public class AnalysisMgmtServiceImpl implements AnalysisMgmtService{

    /**
     * Path passed as the target of every query this class sends.
     */
    public static final String ANALYSIS_MGMT_GRAPHQL = "/api/analysis/mgmt/graphql";
    private static final Logger logger = LoggerFactory.getLogger(AnalysisMgmtServiceImpl.class);
    private final GraphqlService graphqlService;

    @Inject
    public AnalysisMgmtServiceImpl(GraphqlService graphqlService) {
        this.graphqlService = graphqlService;
    }

    /**
     * Renders a parameter map as a GraphQL list literal of key/value objects so it can be written
     * straight into a query string; a null map gives [], and an empty map also gives [] through
     * the joining prefix and suffix.
     */
    public static String convertParametersMapToJSONString(Map<String, String> map) {

        if (map == null) {
            return "[]";
        }
        else {
            // Each key and value is escaped twice: once for the GraphQL string literal, then again
            // because the whole query is itself a JSON string value. For example a"b becomes a\"b
            // and then a\\\"b, and the map {k=v} produces [{key: \"k\", value: \"v\"}] in the
            // output text.
            return map
                    .entrySet()
                    .stream()
                    .map(entry -> "{key: \\\"" + escapeJson(escapeJson(entry.getKey())) + "\\\", value: \\\"" + escapeJson(escapeJson(entry.getValue())) + "\\\"}")
                    .collect(Collectors.joining(", ", "[", "]"));
        }
    }

    /**
     * Returns the JSON-escaped text without surrounding quotes; String.valueOf turns null into the
     * text null, so a missing value is sent as that word rather than as JSON null.
     */
    static String escapeJson(Object value) {
        return new String(JsonStringEncoder.getInstance().quoteAsString(String.valueOf(value)));
    }

    @Override
    public BatchAnalysis createBatchAnalysis(NgsRun run) throws AnalysisMgmtServiceException {
        // create empty batch analysis containing all defaults
        // The run id is formatted with %d into the JSON variables. The selected fields come from
        // BatchAnalysis.QUERY_PARAMETERS, so the parsed result has to match that field list.
        String query = String.format("{\"query\":\"mutation createBatchAnalysis($input: BatchAnalysisCreateInput!) { createBatchAnalysis(input: $input) { %s }} \",\"variables\":{\"input\":{\"ngsRunId\":%d}}}",
                BatchAnalysis.QUERY_PARAMETERS, run.id);
        try {
            logger.info("Query: {}", query);
            String response = graphqlService.executeRegionalizedGraphqlQueryWithoutRetry(query, ANALYSIS_MGMT_GRAPHQL);
            logger.info("Response: {}", response);
            // Parse failures come out as IllegalArgumentException or JsonProcessingException and
            // are logged as parse errors; any other exception, including one from the GraphQL
            // call, goes to the general catch.
            BatchAnalysis batch = BatchAnalysis.fromJson(response);
            logger.info("BatchAnalysis: {}", batch);
            return batch;
        } catch (IllegalArgumentException | JsonProcessingException e) {
            logger.error("Error parsing response:", e);
        } catch (Exception e) {
            logger.error("Error creating run:", e);
        }
        // Reached only after one of the catches above, because success returns inside the try; the
        // original exception is logged but not attached as a cause.
        throw new AnalysisMgmtServiceException("Cannot create run for query: "+query);
    }

    @Override
    public List<Analysis> addAnalyses(BatchAnalysis bar, Map<Long, Long> sampleProductIds, Map<Long, String> sampleBdsNumbers)
            throws AnalysisMgmtServiceException {

        // Builds one AnalysisCreateInput per entry of sampleProductIds, all under bar.id. A sample
        // missing from sampleBdsNumbers gets boxLotNumber "null" as text, and an empty map still
        // sends the mutation with an empty input list.
        List<String> parts = new ArrayList<>();
        for (Map.Entry<Long, Long> entry: sampleProductIds.entrySet()) {
            Long sampleId = entry.getKey();
            Long productId = entry.getValue();
            String bdsNumber = sampleBdsNumbers.get(sampleId);
            logger.info("Adding analysis for sample {} and product {}", sampleId, productId);
            // With bar.id 5, sample 11, product 3 and BDS number X1 this yields
            // {"batchAnalysisId":5,"sampleId":11,"requestDate":null,"pipId":3,"restrictionId":null,"definitionTypeId":null,
            // "boxLotNumber":"X1"}, with the product id going into pipId.
            String part = String.format("{\"batchAnalysisId\":%d,\"sampleId\":%d,\"requestDate\":null," +
                    "\"pipId\":%d,\"restrictionId\":null,\"definitionTypeId\":null, \"boxLotNumber\":\"%s\"}", bar.id, sampleId, productId, escapeJson(bdsNumber));
            parts.add(part);
        }
        String sparts = String.join(",", parts);
        // The parts go into the variables array as plain JSON, so they need only single escaping,
        // unlike the inline parameters in startBatchAnalysis; the selection set is written out
        // here instead of coming from a QUERY_PARAMETERS constant.
        String query = String.format(
                "{\"query\":\"mutation createAnalyses($input: [ AnalysisCreateInput ]!) { createAnalyses(input: $input) { %s } }\"," +
                        "\"variables\":{\"input\":[%s]}}",
                "id batchAnalysisId sampleId pipId requestDate processDate definitionTypeId sisClientUserRef restrictionId genePanelId boxLotNumber pipelineVersion oncoportalDatabaseVersion",
                sparts);
        try {
            logger.info("Query: {}", query);
            String json = graphqlService.executeRegionalizedGraphqlQueryWithoutRetry(query, ANALYSIS_MGMT_GRAPHQL);
            logger.info("Response: {}", json);
            List<Analysis> analyses = Analysis.parseAnalysisListFromJson(json);
            logger.info("Analyses: {}", analyses.toString());
            return analyses;
        } catch (IllegalArgumentException | JsonProcessingException e) {
            logger.error("Error parsing response:", e);
        } catch (Exception e) {
            logger.error("Error creating analyses:", e);
        }
        throw new AnalysisMgmtServiceException("Cannot create analyses for query: "+query);
    }

    /**
     * Unlike the other mutations, this one uses the retrying call. A failure left after the
     * retries is logged and thrown as AnalysisMgmtServiceException.
     */
    @Override
    public void startBatchAnalysis(BatchAnalysis batchAnalysis, Map<String, String> pipelineParameters)
            throws AnalysisMgmtServiceException {

        // A null map becomes [], so the mutation is still sent with an empty parameter list.
        String pipelineParametersString = convertParametersMapToJSONString(pipelineParameters);
        // The id and parameters are written into the query text with no variables object, which is
        // why convertParametersMapToJSONString escapes values twice.
        String query = String.format(
                "{\"query\":\"mutation { createNewWorkFlowInput(id: %d, pipelineParameters: %s) { %s } }\"}",
                batchAnalysis.id, pipelineParametersString, BatchAnalysis.QUERY_PARAMETERS );

        try {
            logger.info("Query: {}", query);
            String response = graphqlService.executeRegionalizedGraphqlQueryWithRetry(query, ANALYSIS_MGMT_GRAPHQL);
            // The response is only logged; nothing in it is parsed or returned.
            logger.info("Response: {}", response);
            logger.info("BAR: {} started", batchAnalysis.id);
        } catch (IllegalArgumentException e) {
            logger.error("Error parsing response:", e);
            throw new AnalysisMgmtServiceException("Cannot start batch analysis for query: "+query);
        } catch (Exception e) {
            logger.error("Error creating run:", e);
            throw new AnalysisMgmtServiceException("Cannot start batch analysis for query: "+query);
        }
    }

    @Override
    public void createAnalysisGroup(Group g) throws AnalysisMgmtServiceException {

        // Relations are joined with commas by hand, and the check below skips the separator after
        // the last one; an empty relation list gives relations: [].
        StringBuilder relations = new StringBuilder();
        List<GroupRelation> groupRelations = g.getRelations();
        for (int i=0; i<groupRelations.size(); i++) {
            GroupRelation relation = groupRelations.get(i);
            // Role proband, analysis 42 and affected true give {"role":"proband", "analysisId":42,
            // "affected":true}. %b prints true or false, and role is escaped once because it sits
            // in the JSON variables.
            relations.append(String.format("{\"role\":\"%s\", \"analysisId\":%d, \"affected\":%b}", escapeJson(relation.getRole()), relation.getAnalysisId(), relation.isAffected()));
            if (i != groupRelations.size()-1) {
                relations.append(",");
            }
        }

        // userRef, description and type are each escaped once and placed in the variables input; a
        // null value is sent as the text null.
        String query = String.format(
                "{\"query\":\"mutation createGroup($input: GroupCreateInput!) {  createGroup(input: $input) { %s } } \", " +
                        "\"variables\":{\"input\":{\"userRef\":\"%s\", \"description\":\"%s\",\"type\": \"%s\", \"relations\": [%s] } } }",
                Group.QUERY_PARAMETERS, escapeJson(g.getUserRef()), escapeJson(g.getDescription()), escapeJson(g.getType()), relations
                );

        try {
            logger.info("Query: {}", query);
            String response = graphqlService.executeRegionalizedGraphqlQueryWithoutRetry(query, ANALYSIS_MGMT_GRAPHQL);
            logger.info("Response: {}", response);
            logger.info("Group: {} created", g.getType());
        } catch (IllegalArgumentException e) {
            logger.error("Error parsing response:", e);
        } catch (Exception e) {
            logger.error("Error creating group:", e);
            throw new AnalysisMgmtServiceException("Cannot create group for query: "+query);
        }
    }

    @Override
    public Long getRelevantAnalysisIdByGroupId(Long groupId) throws AnalysisMgmtServiceException {
        // The group id is written in with %d, so a null groupId appears as null in the query.
        String query = String.format(
                "{ \"query\": \"{ findRelevantAnalysisIdByGroupId(id: %d) } \" }", groupId);
        try {
            logger.info("Query: {}", query);
            // Uses the retrying call, as startBatchAnalysis does;
            // AnalysisResult.getAnalysisIdFromJson extracts the id from the response.
            String response = graphqlService.executeRegionalizedGraphqlQueryWithRetry(query, ANALYSIS_MGMT_GRAPHQL);
            logger.info("Response: {}", response);
            Long analysisId = AnalysisResult.getAnalysisIdFromJson(response);
            logger.info("Relevant analysis id: {}", analysisId);
            return analysisId;
        } catch (IllegalArgumentException e) {
            logger.error("Error parsing response:", e);
        } catch (Exception e) {
            logger.error("Error fetching analysisId from group:", e);
        }
        // Reached only after one of the catches above has logged the exception.
        throw new AnalysisMgmtServiceException("Cannot fetch relevant analysis id from the group for query: "+query);
    }

    /**
     * Checked exception carrying only a message; every throw in this class passes text ending with
     * the failed query, and no cause is kept.
     */
    public static class AnalysisMgmtServiceException extends Exception {
        public AnalysisMgmtServiceException(String message) {
            super(message);
        }
    }
}
