/*
 * Performs a three-step SGP login and returns a session cookie. get_login_token reads a login
 * token from login.jsp. obtainSGPSessionId exchanges that token through DdmSgaServices.token_sgp
 * for a password, then passes it to authenticate. authenticate posts the credentials to
 * j_spring_security_check and returns the JSESSIONID cookie, but only if it fits the required
 * pattern. Each network step runs inside RetryUtils.retryWithBackoff with the configured attempts
 * and a delay in seconds. Whatever escapes the retries is rethrown as SGEx_MaxRetryLimitReached,
 * so the steps must run in that order.
 */
package com.sg2.ddm.client.services;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sg2.commons.lib.exceptions.SGEx_BadRequest;
import com.sg2.commons.lib.exceptions.SGEx_InternalError;
import com.sg2.commons.lib.exceptions.SGEx_MaxRetryLimitReached;
import com.sg2.commons.lib.exceptions.SGEx_Unauthorized;
import com.sg2.commons.lib.tools.RetryUtils;
import com.sg2.ddm.client.to.DdmSgpSessionTO;
import com.sg2.ddm.client.to.JwtCookieTO;

import io.micronaut.context.annotation.Value;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class DdmSgpServicesImpl implements DdmSgpServices
{
    private static final Logger logger = LoggerFactory.getLogger(DdmSgpServicesImpl.class);

    @Value("${sg2-api.max-attempts}")
    int maxAttempts;

    @Value("${sg2-api.initial-delay}")
    int initialDelay;

    /**
     * The whole Set-Cookie value must begin with JSESSIONID= followed by uppercase hex and a
     * semicolon. The lookaheads also require Path=/sgp/SGP and HttpOnly somewhere after it. For
     * example, "JSESSIONID=3FA2B1; Path=/sgp/SGP; HttpOnly" matches, while "JSESSIONID=3fa2b1;
     * ..." fails because of the lowercase hex.
     */
    String pattern = "^JSESSIONID=[A-F0-9]+;(?=.*Path=/sgp/SGP)(?=.*HttpOnly).*";

    /**
     * Used only in obtainSGPSessionId for the middle step, token exchange.
     */
    private DdmSgaServices ddmSgaServices;

    @Inject
    public DdmSgpServicesImpl(final DdmSgaServices ddmSgaServices)
    {
        this.ddmSgaServices = ddmSgaServices;
    }

    /**
     * Unknown fields in the login.jsp answer are ignored, so extra properties do not break
     * parsing.
     */
    private final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    @Override
    public String get_login_token(String sgp_host)
    {
        Callable<String> task = () -> {
            String endpoint = sgp_host + "/login.jsp";
            logger.debug("Endpoint is = {}", endpoint);

            Request request = new Request.Builder()
                    .url(endpoint)
                    .header("Cache-Control", "no-cache")
                    .get()
                    .build();

            try (Response login_response = SG2HttpOkhttpHelper.getHttp_client().newCall(request).execute())
            {
                if (login_response.code() != 200)
                {
                    // Thrown inside the task, so the retry helper sees it like any other failure.
                    throw new SGEx_BadRequest("Answer is not OK", "Could not obtain an SGP session");
                }

                String json_output = login_response.body().string();
                // Every single quote becomes a double quote, including any inside values, so
                // {'lsgp':'A1'} becomes {"lsgp":"A1"} before Jackson parses it.
                json_output = json_output.replaceAll("'", "\"");
                logger.debug("JSON is = \n{}", json_output);

                DdmSgpSessionTO session_sgp = mapper.readValue(json_output, DdmSgpSessionTO.class);

                logger.debug("Session id = {}", session_sgp.lsgp);

                // The token is the lsgp field of the parsed object, which is null if the JSON
                // lacked that field.
                return session_sgp.lsgp;

            } catch (IOException ioException)
            {
                logger.warn("Could not reach endpoint : {}", endpoint);
                throw new SGEx_InternalError("Could not reach endpoint : " + endpoint, ioException);
            }
        };

        try
        {
            return RetryUtils.retryWithBackoff(task, maxAttempts, initialDelay, TimeUnit.SECONDS);

        } catch (Exception e)
        {
            throw new SGEx_MaxRetryLimitReached("Could not obtain an SGP session", e);
        }
    }

    @Override
    public String authenticate(String sgp_host, String sgp_username, String password)
    {
        Callable<String> task = () -> {
            logger.debug("Getting SGP session for user = {}", sgp_username);
            String endpoint = sgp_host + "/j_spring_security_check";
            logger.debug("Endpoint is = {}", endpoint);

            Request request = new Request.Builder()
                    .url(endpoint)
                    .header("Cache-Control", "no-cache")
                    .post(new FormBody.Builder().add("j_username", sgp_username).add("j_password", password).build())
                    .build();

            // This uses the helper's second client, the one named for redirects, so the status
            // checked is the one on the response that client finally returns.
            try (Response login_response = SG2HttpOkhttpHelper.getHttp_client_with_redirects().newCall(request).execute())
            {
                logger.debug("TOKEN request Code = {}", login_response.code());

                if (login_response.code() != 200)
                {
                    throw new SGEx_Unauthorized("Could not validate username & password from security check");
                }

                // Only the first Set-Cookie value containing JSESSIONID is considered. A missing
                // cookie fails the attempt with SGEx_Unauthorized, which the retry helper can
                // retry.
                String sessionid = login_response.headers().values("Set-Cookie").stream()
                        .filter(cookie -> cookie.contains("JSESSIONID"))
                        .findFirst()
                        .orElseThrow(() -> new SGEx_Unauthorized("Could not find the valid Cookie JSESSIONID in the response"));

                logger.info("Session cookie obtained for user = {}", sgp_username);

                // matches tests the entire header value against the pattern, and the full value,
                // not just the id, is what gets returned.
                if (sessionid.matches(pattern))
                {
                    return sessionid;
                }
                else
                {
                    throw new SGEx_Unauthorized("Could not find the valid Cookie JSESSIONID in the response");
                }

            } catch (IOException ioException)
            {
                // As elsewhere, only the fixed path is logged and put in the exception message.
                logger.warn("Could not reach endpoint : {}", sgp_host + "/j_spring_security_check");
                throw new SGEx_InternalError("Could not reach endpoint : " + sgp_host + "/j_spring_security_check", ioException);
            }
        };

        try
        {
            return RetryUtils.retryWithBackoff(task, maxAttempts, initialDelay, TimeUnit.SECONDS);

        } catch (Exception e)
        {
            throw new SGEx_MaxRetryLimitReached("Could not obtain an SGP session", e);
        }
    }

    @Override
    public String obtainSGPSessionId(String mac_address, String sga_url, String sgp_url, String sgp_username,
        String service_sga, String sga_jwt)
    {
        // The login token must come first, because the SGA call needs it.
        String sgp_login_token= get_login_token(sgp_url);
        // The session cookie in the SGA result is not used here. Only its jwt field, the SGA
        // response body, moves on.
        JwtCookieTO sgp_jwt_cookie = ddmSgaServices.token_sgp(sga_url, sgp_login_token, service_sga, sga_jwt, mac_address);
        // The password sent to the security check is the value returned by SGA, not a
        // user-supplied secret.
        return authenticate(sgp_url, sgp_username, sgp_jwt_cookie.jwt);
    }
}
