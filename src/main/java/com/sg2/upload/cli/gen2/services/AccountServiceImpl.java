/*
 * Loads a client's pipeline records from a remote GraphQL service. Each method formats a GraphQL
 * query string with the given ids and sends it to the accounts path through the injected
 * GraphqlService's retrying call. It then hands the raw JSON reply to a SgacltPipeline parser.
 */
package com.sg2.upload.cli.gen2.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.sg2.upload.cli.gen2.domain.SgacltPipeline;

import java.util.List;

import javax.inject.Inject;

public class AccountServiceImpl implements AccountService {

    public static final String API_ACCOUNT_GRAPHQL = "/api/accounts/v1/graphql";
    private final GraphqlService graphqlService;

    @Inject
    public AccountServiceImpl(GraphqlService graphqlService) {
        this.graphqlService = graphqlService;
    }

    @Override
    public List<SgacltPipeline> loadClientPipelines(Long clientId) {
        // The id is inserted through %s with no quotes, so a clientId of 42 gives sgacltId: 42,
        // and a null id becomes the literal text null in the query.
        String request = String.format("{\"query\":\"query { findSgacltPipelinesByClientId (sgacltId: %s) { id sgacltId sgapipId } } \"}", clientId);
        String response = graphqlService.executeCentralizedGraphqlQueryWithRetry(request, API_ACCOUNT_GRAPHQL);
        try {
            return SgacltPipeline.parsePipelineListFromJson(response);
        } catch (JsonProcessingException e) {
            // The JSON parse failure is rethrown as the unchecked ProductServiceException, whose
            // message carries the raw response text.
            throw new ProductServiceImpl.ProductServiceException("Error parsing response: " + response);
        }
    }

    @Override
    public SgacltPipeline loadClientPipeline(Long clientId, Long pipelineId) {
        // Unlike the list query above, this one also asks for solutionType.
        String request = String.format("{\"query\":\"query { findSgacltPipelineByClientIdAndPipelineId (sgacltId: %s, sgapipId: %s) { id sgacltId sgapipId solutionType } } \"}", clientId, pipelineId);
        String response = graphqlService.executeCentralizedGraphqlQueryWithRetry(request, API_ACCOUNT_GRAPHQL);
        try {
            return SgacltPipeline.parsePipelineFromJson(response);
        } catch (JsonProcessingException e) {
            throw new ProductServiceImpl.ProductServiceException("Error parsing response: " + response);
        }
    }
}
