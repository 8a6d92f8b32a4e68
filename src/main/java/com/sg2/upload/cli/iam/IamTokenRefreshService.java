/*
 * Posts a form-encoded refresh_token grant to strategyUrl plus /oauth/access_token through the
 * shared OkHttp client, and returns the access token parsed from the JSON reply. A status other
 * than 200 throws SGEx_Unauthorized with the client id and the status code. I/O failures of the
 * call become UncheckedIOException.
 */
package com.sg2.upload.cli.iam;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sg2.commons.lib.exceptions.SGEx_Unauthorized;
import com.sg2.ddm.client.services.SG2HttpOkhttpHelper;
import com.sg2.ddm.iam.sdk.ServiceTokens;

import java.io.IOException;
import java.io.UncheckedIOException;

import javax.inject.Singleton;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Exchanges a refresh token for a new access token at the IAM behind the strategy URL, for the
 * same audience and client as the token it refreshes.
 */
@Singleton
public class IamTokenRefreshService {
    /**
     * Unknown fields in the IAM reply are skipped, so extra properties do not fail the parse into
     * ServiceTokens.
     */
    private final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public String refreshToken(String accessToken, String refreshToken, String strategyUrl, long clientId) {
        Request request = new Request.Builder()
                .url(strategyUrl + "/oauth/access_token")
                .post(RequestBody.create("grant_type=refresh_token&refresh_token=" + refreshToken, MediaType.parse("application/x-www-form-urlencoded")))
                .build();
        // try-with-resources closes the response, and with it the body, on success and on every
        // thrown path.
        try (Response response = SG2HttpOkhttpHelper.getHttp_client().newCall(request).execute()) {
            if (response.code() != 200) {
                throw new SGEx_Unauthorized("Unauthorized", "IAM refused to refresh the token of client " + clientId + " (" + response.code() + ")");
            }
            // Reads the whole body as one string and keeps only the access token from it.
            return mapper.readValue(response.body().string(), ServiceTokens.class).getAccessToken();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
