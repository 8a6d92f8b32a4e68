/*
 * Signs a user in to DDM and then creates service tokens for one of the user's clients, both as
 * JSON POSTs over the shared OkHttp client of SG2HttpOkhttpHelper. getToken depends on login: the
 * cookie that login copies into the returned DdmAuth is what getToken sends in its Cookie header.
 * login throws SGEx_Unauthorized on any non-200 answer, while I/O or JSON failures in either
 * method, and a non-200 token answer, end as SGEx_DdmSvcAuthError.
 */
package com.sg2.ddm.client.services;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sg2.commons.lib.exceptions.SGEx_Unauthorized;
import com.sg2.ddm.client.exceptions.SGEx_DdmSvcAuthError;
import com.sg2.ddm.client.to.DdmAuth;
import com.sg2.ddm.client.to.Token;
import com.sg2.ddm.client.to.TokenKind;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Singleton;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DDM sign-in: POST /ddm/json/login answers the user id and sets the session cookie, which the
 * token calls then send back.
 */
@Singleton
public class DdmLoginServicesImpl implements DdmLoginServices {
    private static final Logger logger = LoggerFactory.getLogger(DdmLoginServicesImpl.class);
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Unknown properties are ignored, so extra fields in DDM's login or token replies do not make
     * reading fail.
     */
    private final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    @Override
    public DdmAuth login(String user, String password, char[] coords, String grid, String ddmUrl) {
        final String endpoint = ddmUrl + "/ddm/json/login";
        // Insertion order keeps the JSON keys in the order username, password, coords, grid.
        Map<String, String> body = new LinkedHashMap<>();
        body.put("username", user);
        body.put("password", password);
        // The grid card cells become one string, e.g. {'B','7'} gives "B7".
        body.put("coords", new String(coords));
        body.put("grid", grid);
        try {
            Request request = new Request.Builder()
                    .url(endpoint)
                    .header("Cache-Control", "no-cache")
                    .post(RequestBody.create(mapper.writeValueAsString(body), JSON))
                    .build();
            try (Response response = SG2HttpOkhttpHelper.getHttp_client().newCall(request).execute()) {
                logger.debug("DDM login answered {}", response.code());
                if (response.code() != 200) {
                    // Any code other than 200, redirects included, is a refusal; being a runtime
                    // exception, it passes the IOException catch below unchanged.
                    throw new SGEx_Unauthorized("Unauthorized", "DDM refused the credentials (" + response.code() + ")");
                }
                // After the body is read, the cookie is taken from Set-Cookie; a missing header
                // leaves it empty, since the default "" splits to a single empty part.
                DdmAuth auth = mapper.readValue(response.body().string(), DdmAuth.class);
                // Only the name=value part of the cookie is sent back.
                auth.cookie = response.header("Set-Cookie", "").split(";")[0];
                return auth;
            }
        } catch (IOException e) {
            logger.warn("Could not reach endpoint : {}", endpoint, e);
            // Covers network failures and a body that cannot be written or read as JSON; the cause
            // is only logged.
            throw new SGEx_DdmSvcAuthError("Could not reach DDM login service:" + endpoint);
        }
    }

    @Override
    public String getToken(long clientId, String cookie, String macAddress, String service, String ddmHost) {
        final String endpoint = ddmHost + "/ddm/admin/json/token/create/" + clientId;
        TokenKind tokenKind = new TokenKind();
        tokenKind.service = service;
        try {
            Request request = new Request.Builder()
                    .url(endpoint)
                    .header("Cache-Control", "no-cache")
                    .header("Cookie", cookie)
                    .header("X-Auth-UUID", macAddress)
                    .post(RequestBody.create(mapper.writeValueAsString(tokenKind), JSON))
                    .build();
            try (Response response = SG2HttpOkhttpHelper.getHttp_client().newCall(request).execute()) {
                // Only a 200 answer is read; its key field is the token.
                if (response.code() == 200) {
                    return mapper.readValue(response.body().string(), Token.class).key;
                }
                logger.warn("DDM token creation for client {} answered {}", clientId, response.code());
            }
        } catch (IOException e) {
            logger.warn("Could not reach endpoint : {}", endpoint, e);
        }
        // Reached after a non-200 answer or an I/O failure.
        throw new SGEx_DdmSvcAuthError("Could not obtain a " + service + " token for client " + clientId);
    }
}
