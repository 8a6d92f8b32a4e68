/*
 * Loads product catalog data (pipelines, sequencers, experiment types and kits) from the central
 * products GraphQL endpoint and parses each response into a domain list. Each loader sends a fixed
 * query with no user input. A JSON parse failure becomes a ProductServiceException carrying the
 * raw response. The two pipeline lookups call loadPipelines on every invocation and scan the
 * result in order, so each lookup costs one fresh round trip and nothing is cached between calls.
 */
package com.sg2.upload.cli.gen2.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.sg2.upload.cli.gen2.domain.ExperimentType;
import com.sg2.upload.cli.gen2.domain.Kit;
import com.sg2.upload.cli.gen2.domain.Pipeline;
import com.sg2.upload.cli.gen2.domain.Sequencer;

import java.util.List;

import javax.inject.Inject;

public class ProductServiceImpl implements ProductService {

    public static final String API_PRODUCTS_GRAPHQL = "/api/products/v1/graphql";

    private final GraphqlService graphqlService;

    @Inject
    public ProductServiceImpl(GraphqlService graphqlService) {
        this.graphqlService = graphqlService;
    }

    @Override
    public List<Pipeline> loadPipelines() {
        // The ivdd:false argument limits which pipelines the server returns; the other loaders
        // send no arguments.
        String query = "{\"query\":\"query { " +
                "findSgapipByLabel(ivdd: false) { active id kitId analysisTypeId sampleTypeId sequencerId dgName genePanel paired } } \"}";
        // Only JsonProcessingException is caught below, so exceptions thrown by the GraphQL call
        // itself propagate unchanged.
        String response = graphqlService.executeCentralizedGraphqlQueryWithRetry(query, API_PRODUCTS_GRAPHQL);
        try {
            return Pipeline.parsePipelineListFromJson(response);
        } catch (JsonProcessingException e) {
            // The message carries the whole response body rather than the parser's error text.
            throw new ProductServiceException("Error parsing response: " + response);
        }
    }

    @Override
    public List<Sequencer> loadSequencers() {
        // Sequencers, experiment types and kits all select id, code and fullName and follow the
        // same parse-and-wrap pattern.
        String query = "{\"query\":\"query { findSequencer{ id code fullName } } \"}";
        String response = graphqlService.executeCentralizedGraphqlQueryWithRetry(query, API_PRODUCTS_GRAPHQL);
        try {
            return Sequencer.parseListFromJson(response);
        } catch (JsonProcessingException e) {
            throw new ProductServiceException("Error parsing response: " + response);
        }
    }

    @Override
    public List<ExperimentType> loadExperimentTypes() {
        String query = "{\"query\":\"query { findExperimentType{ id code fullName } } \"}";
        String response = graphqlService.executeCentralizedGraphqlQueryWithRetry(query, API_PRODUCTS_GRAPHQL);
        try {
            return ExperimentType.parseListFromJson(response);
        } catch (JsonProcessingException e) {
            throw new ProductServiceException("Error parsing response: " + response);
        }
    }

    @Override
    public List<Kit> loadKits() {
        String query = "{\"query\":\"query { findKit{ id code fullName } } \"}";
        String response = graphqlService.executeCentralizedGraphqlQueryWithRetry(query, API_PRODUCTS_GRAPHQL);
        try {
            return Kit.parseListFromJson(response);
        } catch (JsonProcessingException e) {
            throw new ProductServiceException("Error parsing response: " + response);
        }
    }

    @Override
    public Pipeline getPipelineByComponentIds(Long sequencerId, Long analysisTypeId, Long experimentTypeId, Long kitId) {
        // Fetches the full pipeline list again on each call.
        List<Pipeline> pipelines = loadPipelines();
        for (Pipeline pipeline : pipelines) {
            // The first pipeline in server order wins. It must match all four ids, and its active
            // flag must be exactly TRUE, so null or false is skipped. A null argument never
            // matches.
            if (pipeline.sequencerId.equals(sequencerId) &&
                pipeline.analysisTypeId.equals(analysisTypeId) &&
                pipeline.experimentTypeId.equals(experimentTypeId) &&
                pipeline.kitId.equals(kitId) &&
                Boolean.TRUE.equals(pipeline.active)) {
                return pipeline;
            }
        }
        // Reached when no active pipeline matches. The message lists all four ids for diagnosis.
        throw new ProductServiceException("Pipeline not found for sequencerId: " + sequencerId + 
                ", analysisTypeId: " + analysisTypeId + 
                ", experimentTypeId: " + experimentTypeId + 
                ", kitId: " + kitId);
    }

    @Override
    public Pipeline getPipelineById(Long pipelineId) {
        List<Pipeline> pipelines = loadPipelines();
        for (Pipeline pipeline : pipelines) {
            // Unlike the component lookup, this returns inactive pipelines too; the first id match
            // wins.
            if (pipeline.id.equals(pipelineId)) {
                return pipeline;
            }
        }
        throw new ProductServiceException("Pipeline not found for pipelineId: " + pipelineId);
    }

    /**
     * Unchecked, like the other service exceptions, so callers need not declare it.
     */
    public static class ProductServiceException extends RuntimeException {
        public ProductServiceException(String message) {
            super(message);
        }
    }
}
