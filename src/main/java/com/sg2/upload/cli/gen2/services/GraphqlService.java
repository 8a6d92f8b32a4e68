/*
 * Declares a GraphQL call that takes a query, a service path and the flags regionalized and
 * retriable, and returns the response as a string or throws SGEx_InternalError; four convenience
 * methods cover fixed flag combinations.
 */
package com.sg2.upload.cli.gen2.services;

import com.sg2.commons.lib.exceptions.SGEx_InternalError;

public interface GraphqlService {

    String executeGraphqlQuery(String query, String serviceUrl, boolean regionalized, boolean retriable) throws SGEx_InternalError;

    String executeRegionalizedGraphqlQueryWithRetry(String query, String serviceUrl) throws SGEx_InternalError;

    String executeRegionalizedGraphqlQueryWithoutRetry(String query, String serviceUrl) throws SGEx_InternalError;

    String executeCentralizedGraphqlQueryWithRetry(String query, String serviceUrl) throws SGEx_InternalError;

    String executeCentralizedGraphqlQueryWithoutRetry(String query, String serviceUrl) throws SGEx_InternalError;
}
