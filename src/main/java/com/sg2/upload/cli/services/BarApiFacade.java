/*
 * Builds one GET request per call from the token's value and client id, the stored base URL and
 * the stored MAC address, and runs it on the shared OkHttp client. A 200 reply answers its data
 * node, 401 becomes SGEx_Unauthorized, and any other code becomes whatever SGExFactory builds from
 * the body.
 */
package com.sg2.upload.cli.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sg2.commons.lib.exceptions.SGExFactory;
import com.sg2.commons.lib.exceptions.SGEx_InternalError;
import com.sg2.commons.lib.exceptions.SGEx_Unauthorized;
import com.sg2.ddm.client.services.SG2HttpOkhttpHelper;
import com.sg2.upload.cli.gen2.security.TokenInfo;
import com.sg2.upload.cli.gen2.security.TokenProvider;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads from the BAR API of the current account: GET on a path below the stored BAR API address,
 * with the same X-Auth headers as the other BAR API calls. Answers the "data" node of the reply.
 */
@Singleton
public class BarApiFacade {
    private static final Logger logger = LoggerFactory.getLogger(BarApiFacade.class);

    private final ClientLocalDataServices clientDataServices;
    private final TokenProvider tokenProvider;
    private final ObjectMapper mapper = new ObjectMapper();

    @Inject
    public BarApiFacade(ClientLocalDataServices clientDataServices, TokenProvider tokenProvider) {
        this.clientDataServices = clientDataServices;
        this.tokenProvider = tokenProvider;
    }

    public JsonNode makeRequest(String path) {
        TokenInfo tokenInfo = tokenProvider.getTokenInfo();
        // The path is appended as given, so callers must start it with "/" and encode any query
        // values themselves.
        String endpoint = clientDataServices.getBarApiBaseUrl() + path;
        Request request = new Request.Builder()
                .url(endpoint)
                .header("no-cache", "no-cache")
                .header("Accept", "application/json")
                .header("X-Auth-Token", tokenInfo.getToken())
                .header("X-Auth-Tenant", String.valueOf(tokenInfo.getClientId()))
                .header("X-Auth-UUID", clientDataServices.get_mac_address())
                .get()
                .build();
        // Try-with-resources closes the response and its body on every path, including the
        // throwing ones.
        try (Response response = SG2HttpOkhttpHelper.getHttp_client().newCall(request).execute()) {
            logger.debug("http response code = {} for {}", response.code(), endpoint);
            // The body is read before the status code is checked, so a non-200 reply can still be
            // turned into an exception from its text.
            String body = response.body().string();
            if (response.code() == 200) {
                // JsonNode.get returns null when the reply has no "data" field, and the caller
                // then receives null.
                return mapper.readTree(body).get("data");
            }
            if (response.code() == 401) {
                throw new SGEx_Unauthorized("Unauthorized", "You are not authorized to access this resource, maybe you are not logged in");
            }
            throw SGExFactory.get(body);
        } catch (IOException e) {
            SGEx_InternalError ex = new SGEx_InternalError("Could not reach endpoint : " + endpoint, e);
            logger.error(ex.code + " - Could not reach endpoint : {}", endpoint);
            throw ex;
        }
    }
}
