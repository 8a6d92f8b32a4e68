/*
 * Posts a GraphQL request body as JSON to a base URL plus a service path, using auth headers built
 * from the token provider and the current account. The base URL is either the account's regional
 * URL or its default URL. The call is made once, or through RetryUtils with the configured
 * attempts and initial delay. A response counts as success only with HTTP 200 and no non-empty
 * top-level "errors" list, and then its raw body is returned.
 */
package com.sg2.upload.cli.gen2.services;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sg2.commons.lib.exceptions.SGEx_InternalError;
import com.sg2.commons.lib.exceptions.SGEx_MaxRetryLimitReached;
import com.sg2.commons.lib.tools.RetryUtils;
import com.sg2.ddm.client.services.SG2HttpOkhttpHelper;
import com.sg2.upload.cli.account.AccountManager;
import com.sg2.upload.cli.account.UserClientAccount;
import com.sg2.upload.cli.gen2.domain.VersionInfo;
import com.sg2.upload.cli.gen2.security.TokenInfo;
import com.sg2.upload.cli.gen2.security.TokenProvider;
import com.sg2.upload.cli.to.LocalClientData;

import io.micronaut.context.annotation.Value;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GraphqlServiceImpl implements GraphqlService {

    private static final Logger LOGGER = LoggerFactory.getLogger(GraphqlServiceImpl.class);
    /**
     * Parses each response body into a Map so the "errors" entry can be checked.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    private final AccountManager accountManager;
    private final TokenProvider tokenProvider;

    /**
     * Injected from configuration and read only by the retry path and its error log.
     */
    @Value("${sg2-api.max-attempts}")
    int maxAttempts;

    /**
     * Passed to RetryUtils with TimeUnit.SECONDS, so the value is a number of seconds.
     */
    @Value("${sg2-api.initial-delay}")
    int initialDelay;

    @Inject
    public GraphqlServiceImpl(AccountManager accountManager,
                              TokenProvider tokenProvider) {
        this.accountManager = accountManager;
        this.tokenProvider = tokenProvider;
    }

    /**
     * In these four wrappers, regionalized=true means clientData.getBaseUrl() and false means
     * clientData.getDefaultUrl().
     */
    @Override
    public String executeRegionalizedGraphqlQueryWithRetry(String query, String serviceUrl) throws SGEx_InternalError {
        return executeGraphqlQuery(query, serviceUrl, true, true);
    }

    @Override
    public String executeRegionalizedGraphqlQueryWithoutRetry(String query, String serviceUrl) throws SGEx_InternalError {
        return executeGraphqlQuery(query, serviceUrl, true, false);
    }

    @Override
    public String executeCentralizedGraphqlQueryWithRetry(String query, String serviceUrl) throws SGEx_InternalError {
        return executeGraphqlQuery(query, serviceUrl, false, true);
    }

    @Override
    public String executeCentralizedGraphqlQueryWithoutRetry(String query, String serviceUrl) throws SGEx_InternalError {
        return executeGraphqlQuery(query, serviceUrl, false, false);
    }

    @Override
    public String executeGraphqlQuery(String query, String serviceUrl, boolean regionalized, boolean retriable) throws SGEx_InternalError {

        UserClientAccount userClientAccount = accountManager.currentAccount();
        LocalClientData clientData = userClientAccount.clientData;

        MediaType jsonType = MediaType.parse("application/json; charset=utf-8");
        // The query string is sent unchanged as the whole request body under a JSON media type, so
        // any JSON wrapping must already be in it.
        RequestBody requestBody = RequestBody.create(jsonType, query);

        String apiBaseUrl = regionalized ? clientData.getBaseUrl() : clientData.getDefaultUrl();

        // A null or empty base URL fails before any request is built or sent.
        if (apiBaseUrl == null || apiBaseUrl.isEmpty()) {
            throw new SGEx_InternalError("Failed to execute GraphQL query due to an invalid URL: " + apiBaseUrl);
        }

        // Plain concatenation with no separator handling, so the slash between base and path must
        // come from one of the two strings.
        String finalURL = apiBaseUrl + serviceUrl;
        LOGGER.info("Calling GraphQL service: {}, regionalized: {}, finalURL: {}", serviceUrl, regionalized, finalURL);

        // Token info is read at this moment, so each call uses the provider's current token and
        // client id.
        Request request = buildRequest(finalURL, clientData, requestBody);

        logRequestDetails(request, query);

        return retriable ? executeWithRetry(request, finalURL) : executeWithoutRetry(request, finalURL);
    }

    /**
     * Each attempt makes a new HTTP call from the same immutable Request. Once RetryUtils gives
     * up, any exception is logged with the attempt count and rethrown as
     * SGEx_MaxRetryLimitReached.
     */
    private String executeWithRetry(Request request, String finalURL) throws SGEx_InternalError {
        try {
            return RetryUtils.retryWithBackoff(
                    () -> executeHttpRequest(request),
                    maxAttempts,
                    initialDelay,
                    TimeUnit.SECONDS
            );
        } catch (Exception e) {
            LOGGER.error("Max retry limit reached after {} attempts. Service URL: {}", maxAttempts, finalURL, e);
            throw new SGEx_MaxRetryLimitReached("Failed to execute GraphQL query. Service URL: " + finalURL, e);
        }
    }

    /**
     * A single attempt, whose failure of any kind is wrapped in SGEx_InternalError with the final
     * URL.
     */
    private String executeWithoutRetry(Request request, String finalURL) throws SGEx_InternalError {
        try {
            return executeHttpRequest(request);
        } catch (Exception e) {
            LOGGER.error("Failed to execute GraphQL query. Service URL: {}", finalURL, e);
            throw new SGEx_InternalError("Failed to execute GraphQL query. Service URL: " + finalURL, e);
        }
    }

    /**
     * Uses the client from SG2HttpOkhttpHelper; try-with-resources closes the response on success
     * and on failure.
     */
    private String executeHttpRequest(Request request) throws Exception {
        try (Response response = SG2HttpOkhttpHelper.getHttp_client().newCall(request).execute()) {
            String responseBody = handleHttpResponse(response);
            LOGGER.debug("Response: {}", responseBody);
            return responseBody;
        }
    }

    /**
     * Runs at debug level only; the header copy is rebuilt, so the Request actually sent keeps its
     * real Authorization value.
     */
    private void logRequestDetails(Request request, String query) {
        LOGGER.debug("Request: {}", request);
        // The bearer token is masked so it never reaches the logs
        LOGGER.debug("Request headers: {}", request.headers().newBuilder().set("Authorization", "Bearer ***").build());
        LOGGER.debug("Request body: {}", query);
    }

    /**
     * header() replaces any earlier value of the same name. The tenant header is the token's
     * client id, the UUID header is the account's mac_address, and the user agent is "CLI:" plus
     * the implementation version.
     */
    private Request buildRequest(String url, LocalClientData clientData, RequestBody requestBody) {

        TokenInfo tokenInfo = tokenProvider.getTokenInfo();

        return new Request.Builder()
                .url(url)
                .header("no-cache", "no-cache")
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .header("Authorization", "Bearer " + tokenInfo.getToken())
                .header("X-Auth-Tenant", String.valueOf(tokenInfo.getClientId()))
                .header("X-Auth-UUID", clientData.mac_address)
                .header("X-User-Agent", "CLI:" + VersionInfo.getInstance().getImplementationVersion())
                .post(requestBody)
                .build();
    }

    /**
     * Any status other than 200 is rejected, including other 2xx codes such as 201 or 204.
     */
    private String handleHttpResponse(Response response) throws IOException, SGEx_InternalError {
        if (response.code() != 200) {
            LOGGER.info("Error response code: {}", response.code());
            LOGGER.info("Error response: {}", response);
            if (response.body() != null) {
                LOGGER.info("Error response body: {}", response.body().string());
            }
            throw new RuntimeException(String.format("Invalid response code: %d, response: %s", response.code(), response.body()));
        }

        /* Parse the response body as JSON and fail on any reported errors
         */
        try {
            // The body is read once into a string, because it is both parsed and returned.
            String responseBody = response.body().string();
            Map<String, Object> ret = objectMapper.readValue(responseBody,
                    Map.class);

            // Only a List under "errors" is checked; a missing key, an empty list or a non-list
            // value lets the response through.
            if (ret.containsKey("errors") && ret.get("errors") instanceof List) {
                List<?> errors = (List<?>) ret.get("errors");
                if (!errors.isEmpty()) {
                    throw new RuntimeException("Errors: " + errors);
                }
            }
            return responseBody;
        } catch (Exception e) {
            LOGGER.error("Error parsing response: {}", e.getMessage(), e);
            // This also catches the "Errors:" exception thrown above, so GraphQL errors reach
            // callers with the "Error parsing response:" prefix.
            throw new RuntimeException("Error parsing response: " + e.getMessage() ,e);
        }
    }
}
