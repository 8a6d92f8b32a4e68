/*
 * Fetches interpretation analysis metadata for one order over HTTP and maps the JSON body to a
 * result object. The current account supplies the base URL and device identifier, and the token
 * provider supplies the bearer token and tenant id. Both are read once, before the request is
 * built. The single immutable request then runs inside a retry helper, so every attempt resends
 * the same headers and the same token.
 */
package com.sg2.upload.cli.gen2.services;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sg2.commons.lib.tools.RetryUtils;
import com.sg2.ddm.client.services.DdmSvcServicesImpl;
import com.sg2.ddm.client.services.SG2HttpOkhttpHelper;
import com.sg2.upload.cli.account.AccountManager;
import com.sg2.upload.cli.account.UserClientAccount;
import com.sg2.upload.cli.gen2.domain.InterpretationMetadataResult;
import com.sg2.upload.cli.gen2.domain.VersionInfo;
import com.sg2.upload.cli.gen2.security.TokenInfo;
import com.sg2.upload.cli.gen2.security.TokenProvider;
import com.sg2.upload.cli.to.LocalClientData;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InterpretationServiceImpl implements InterpretationService {

    private static final Logger logger = LoggerFactory.getLogger(DdmSvcServicesImpl.class);

    /**
     * Unknown response fields are ignored, so extra server properties do not make deserialization
     * fail.
     */
    private final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private TokenProvider tokenProvider;
    private final AccountManager accountManager;

    @Inject
    public InterpretationServiceImpl(TokenProvider tokenProvider, AccountManager accountManager) {
        this.accountManager = accountManager;
        this.tokenProvider = tokenProvider;
    }

    @Override
    public InterpretationMetadataResult findAnalysisByOrderId(Long orderId) throws Exception {
        // These values go to RetryUtils.retryWithBackoff as the attempt count and the delay in
        // milliseconds. That helper decides how the delay changes between attempts.
        int maxRetries = 3;
        int delayMs = 5000;

        UserClientAccount userClientAccount = accountManager.currentAccount();
        LocalClientData clientData = userClientAccount.clientData;
        // The token is fetched once, outside the retry loop, so every attempt carries this same
        // value.
        TokenInfo tokenInfo = tokenProvider.getTokenInfo();

        String path = clientData.base_url;
        // Example: base URL B and orderId 42 give
        // B/api/interpretation/v1/search/project/analysis/42. A null orderId is formatted as the
        // text null.
        String endpoint = String.format("%s/api/interpretation/v1/search/project/analysis/%s", path, orderId);
        Request request = new Request.Builder()
                .url(endpoint)
                .header("no-cache", "no-cache")
                .header("Accept", "application/json")
                .header("Authorization", "Bearer " + tokenInfo.getToken())
                .header("X-Auth-Tenant", String.valueOf(tokenInfo.getClientId()))
                .header("X-Auth-UUID", clientData.mac_address)
                .header("X-User-Agent", "CLI:" + VersionInfo.getInstance().getImplementationVersion())
                .get()
                .build();

        return RetryUtils.retryWithBackoff(() -> {
            // Try-with-resources closes the response on every path, including the non-success
            // throw below, which releases the connection before any further attempt.
            try (Response analysisResponse = SG2HttpOkhttpHelper.getHttp_client().newCall(request).execute()) {
                // Any status outside 200–299 ends this attempt with an IOException. The message
                // includes the response's string form.
                if (!analysisResponse.isSuccessful()) {
                    throw new IOException("Unexpected code " + analysisResponse);
                }

                String responseBody = analysisResponse.body().string();

                // Jackson parse errors also leave the lambda as exceptions for the retry helper.
                return mapper.readValue(responseBody, InterpretationMetadataResult.class);
            }
        }, maxRetries, delayMs, TimeUnit.MILLISECONDS);
    }
}
