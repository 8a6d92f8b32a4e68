/*
 * Fetches an SGP password and session cookie from an SGA host by sending an empty-form POST with
 * identifying headers, and retries the call with backoff. token_sgp hands getTokenSgp to
 * RetryUtils.retryWithBackoff, using the configured attempt count and an initial delay in seconds.
 * Whatever finally escapes the retry helper is logged and rethrown as SGEx_MaxRetryLimitReached. A
 * non-200 answer raises SGEx_BadRequest, and a transport failure raises SGEx_InternalError.
 */
package com.sg2.ddm.client.services;

import com.sg2.commons.lib.exceptions.SGEx_BadRequest;
import com.sg2.commons.lib.exceptions.SGEx_InternalError;
import com.sg2.commons.lib.exceptions.SGEx_MaxRetryLimitReached;
import com.sg2.commons.lib.tools.RetryUtils;
import com.sg2.ddm.client.to.JwtCookieTO;

import io.micronaut.context.annotation.Value;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.inject.Singleton;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class DdmSgaServicesImpl implements DdmSgaServices
{
    private static final Logger logger = LoggerFactory.getLogger(DdmSgaServicesImpl.class);

    /**
     * Upper bound of attempts passed to the retry helper on each call to token_sgp.
     */
    @Value("${sg2-api.max-attempts}")
    int maxAttempts;

    /**
     * First backoff delay, read as seconds because TimeUnit.SECONDS is passed with it.
     */
    @Value("${sg2-api.initial-delay}")
    int initialDelay;

    public DdmSgaServicesImpl()
    {
    }

    @Override
    public JwtCookieTO token_sgp(String sga_host, String sgp_login_token, String service, String jwt, String macaddress)
    {
        try
        {
            // The lambda calls getTokenSgp again on each attempt, so every retry builds and sends
            // a fresh request.
            return RetryUtils.retryWithBackoff(() -> getTokenSgp(sga_host, sgp_login_token, service, jwt, macaddress), maxAttempts, initialDelay, TimeUnit.SECONDS);

        } catch (Exception e)
        {
            // Reached whether the last failure was a bad status, an unreachable host or anything
            // else the retry helper rethrows.
            logger.error("Could not obtain an SGP login token", e);
            throw new SGEx_MaxRetryLimitReached("Could not obtain an SGP login token", e);
        }
    }

    private JwtCookieTO getTokenSgp(String sga_host, String sgp_login_token, String service, String jwt, String macaddress)
    {
        // The login token is appended as a raw query parameter, so the full URL carries it.
        String endpoint = sga_host + "/token/sgp.json?loginToken=" + sgp_login_token;
        Request request = new Request.Builder()
                .url(endpoint)
                .header("Cache-Control", "no-cache")
                .header("X-Auth-DDM", service)
                .header("X-Auth-Token", jwt)
                .header("X-Auth-UUID", macaddress)
                .post(new FormBody.Builder().build())
                .build();
        // try-with-resources closes the response, and with it the body, on every path, including
        // the throw below.
        try (Response response = SG2HttpOkhttpHelper.getHttp_client().newCall(request).execute())
        {
            if (response.code() != 200)
            {
                logger.error("Failed to obtain an SGP login token. Response code: {}, Response headers: {}", response.code(), response.headers());
                throw new SGEx_BadRequest("Answer is not OK", "Could not obtain an SGP login token");
            }

            // The whole body is read once as the password and becomes the first field of the
            // result.
            String sgp_password = response.body().string();

            logger.debug("SGP Password received");

            // This keeps the entire first Set-Cookie value that contains JSESSIONID, attributes
            // included. When there is none, the result carries null instead of failing.
            String sessionId = response.headers().values("Set-Cookie").stream()
                    .filter(cookie -> cookie.contains("JSESSIONID"))
                    .findFirst()
                    .orElse(null);

            return new JwtCookieTO(sgp_password, sessionId);

        } catch (IOException e)
        {
            // the full endpoint carries the login token, so only the path is logged
            logger.warn("Could not reach endpoint : {}", sga_host + "/token/sgp.json");
            throw new SGEx_InternalError("Could not reach endpoint : " + sga_host + "/token/sgp.json", e);
        }
    }
}
