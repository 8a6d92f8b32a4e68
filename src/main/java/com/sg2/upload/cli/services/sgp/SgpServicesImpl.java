/*
 * Calls the SGP HTTP service through OkHttp to look up one patient by user reference, post a batch
 * of patients and fetch an unwrap key. It also obtains an SGP session token through
 * DdmSgpServices, using the token info from TokenProvider. Each HTTP method builds and sends its
 * request inside RetryUtils.retryWithBackoff, using the configured attempt count and initial delay
 * in seconds. Callers supply the host and the cookie, which is sent as the Cookie header. Any
 * exception that escapes the retry helper is rethrown as SGEx_MaxRetryLimitReached. A body that is
 * the literal null makes a lookup return a Java null.
 */
package com.sg2.upload.cli.services.sgp;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sg2.commons.lib.exceptions.SGEx_BadRequest;
import com.sg2.commons.lib.exceptions.SGEx_InternalError;
import com.sg2.commons.lib.exceptions.SGEx_MaxRetryLimitReached;
import com.sg2.commons.lib.exceptions.SGEx_NotFound;
import com.sg2.commons.lib.exceptions.SGEx_Unauthorized;
import com.sg2.commons.lib.tools.RetryUtils;
import com.sg2.ddm.client.services.DdmSgpServices;
import com.sg2.ddm.client.services.SG2HttpOkhttpHelper;
import com.sg2.upload.cli.gen2.security.TokenInfo;
import com.sg2.upload.cli.gen2.security.TokenProvider;
import com.sg2.upload.cli.services.sgp.to.SgpPatientTO;
import com.sg2.upload.cli.to.LocalClientData;

import io.micronaut.context.annotation.Value;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class SgpServicesImpl implements SgpServices {
    public static final String SGP_COOKIE = "sgp cookie: {}";
    private static final Logger logger = LoggerFactory.getLogger(SgpServicesImpl.class);

    /**
     * Unknown fields in SGP responses are ignored, so the service can add fields without breaking
     * parsing into SgpPatientTO; single-quoted names and values are read as well as double-quoted.
     */
    private final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
    /**
     * Only getValidSgpToken uses this, to obtain the SGP session id.
     */
    private final DdmSgpServices ddmSgpServices;
    /**
     * Read on every getValidSgpToken call for the SGA/SGP URLs, the SGA source and the token.
     */
    private final TokenProvider tokenProvider;

    /**
     * Attempt count passed to RetryUtils by all three HTTP methods. It is injected from
     * configuration after construction, so it is not set yet while the constructor runs.
     */
    @Value("${sg2-api.max-attempts}")
    int maxAttempts;
    /**
     * Initial backoff delay. Every call passes TimeUnit.SECONDS with it, so the configured number
     * is read as seconds.
     */
    @Value("${sg2-api.initial-delay}")
    int initialDelay;

    @Inject
    public SgpServicesImpl(DdmSgpServices ddmSgpServices, TokenProvider tokenProvider) {
        this.ddmSgpServices = ddmSgpServices;
        this.tokenProvider = tokenProvider;
    }

    // Request patient info details in SGP given patient user reference
    @Override
    public SgpPatientTO getPatientInfo(String sgp_host, String cookie_sgp,
                                       String patient_ref) throws SGEx_NotFound {
        try {
            // The request is built and sent inside the lambda, so each attempt sends a new
            // request. Exceptions thrown in it go to RetryUtils, and whatever escapes from there
            // reaches the outer catch.
            return RetryUtils.retryWithBackoff(() -> {
                logger.info("Checking patient {} in SGP", patient_ref);
                // patient_ref is appended to the path as given; for example, host h and ref 42
                // give h/dg/patients/userref/42.
                String endpoint = sgp_host + "/dg/patients/userref/" + patient_ref;

                logger.info("sgp endpoint: {}", endpoint);

                Request request = new Request.Builder()
                    .url(endpoint)
                    .header("no-cache", "no-cache")
                    .header("Cookie", cookie_sgp)
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json")
                    .get()
                    .build();


                // Uses getHttp_client, not the redirect client used by savePatient.
                // try-with-resources closes the response on every path, including the throws
                // below.
                try (Response response = SG2HttpOkhttpHelper.getHttp_client().newCall(request).execute()) {
                    logger.info("TOKEN request Code = {}: {}, headers: {}", response.request().url(),
                        response.code(), response.headers());

                    if (response.code() != 200) {
                        // A 401 skips body logging and raises SGEx_Unauthorized. Like every other
                        // exception, it ends up wrapped in SGEx_MaxRetryLimitReached by the outer
                        // catch.
                        if (response.code() == 401) {
                            throw new SGEx_Unauthorized("Unauthorized", "You are not authorized to access this resource, maybe you are not logged in");
                        } else {
                            // Reading the body is guarded so that a failure while logging cannot
                            // replace the SGEx_BadRequest thrown just after.
                            try {
                                logger.info("Could not find patient {} in SGP. Http code: {}, headers: {}", patient_ref, response.code(),
                                    response.headers());
                                var body = response.body();
                                if (body != null) {
                                    var json_output = body.string();
                                    logger.error("Response content = \n{}", json_output);
                                }
                            } catch (Exception e1) {
                                // problem reading response body
                                logger.warn("problem reading response body", e1);
                            }
                        }
                        // Reached for every status other than 200 and 401.
                        throw new SGEx_BadRequest("Answer is not OK", "Could not find patient in SGP:" + response.code());
                    }

                    var body = response.body();
                    // The body is read fully into one string, because an OkHttp body can be
                    // consumed only once and the string is needed for both the check and the
                    // parse.
                    var json_output = body.string();

                    // A body that is the literal null, in any case, is treated as no such patient.
                    // The method returns null rather than throwing, so callers must handle a null
                    // result.
                    if ("null".equalsIgnoreCase(json_output)) {
                        logger.info("Patient with user_ref '{}' does not exist in SGP database", patient_ref);
                        return null;
                    }

                    // -------------------------------------------------
                    // parse patient metadata from response
                    // -------------------------------------------------
                    logger.info("JSON is = \n{}", json_output);
                    // Unknown fields are ignored by the mapper. Other parse failures leave the
                    // attempt as exceptions.
                    return mapper.readValue(json_output, SgpPatientTO.class);
                }
            }, maxAttempts, initialDelay, TimeUnit.SECONDS);
        } catch (Exception e) {
            // Whatever escapes RetryUtils, of any type, is rethrown as SGEx_MaxRetryLimitReached
            // with the original as its cause.
            logger.error("Failed to get patient info after retries", e);
            throw new SGEx_MaxRetryLimitReached("Failed to get patient info after retries", e);
        }

    }

    // Save several patients in SGP given a list of patient
    @Override
    public List<SgpPatientTO> savePatient(String sgp_host,
                                          String cookie_sgp,
                                          List<SgpPatientTO> patients) {

        // Null or empty input returns a new empty list and makes no HTTP call.
        if (patients == null || patients.isEmpty()) {
            return new ArrayList<>();
        }

        try {
            return RetryUtils.retryWithBackoff(() -> {
                String post_json;
                String endpoint = sgp_host + "/dg/patients";

                try {
                    // Because serialization happens inside the lambda, each attempt encodes the
                    // same list again. A JsonProcessingException becomes SGEx_InternalError.
                    post_json = mapper.writeValueAsString(patients);
                } catch (JsonProcessingException e) {
                    logger.warn("Could not convert patients to json");
                    throw new SGEx_InternalError("Could not convert patients to json", e);
                }

                logger.info("Posting to endpoint: {}", endpoint);
                logger.info("Posting json: {}", post_json);

                // The JSON string is encoded as UTF-8, following the charset named in the media
                // type.
                RequestBody requestBody = RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"),
                    post_json
                );


                Request request = new Request.Builder()
                    .url(endpoint)
                    .header("no-cache", "no-cache")
                    .header("Cookie", cookie_sgp)
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json")
                    .post(requestBody)
                    .build();


                // Uses getHttp_client_with_redirects, unlike the two GET lookups.
                try (Response response = SG2HttpOkhttpHelper.getHttp_client_with_redirects().newCall(request).execute()) {
                    logger.info("TOKEN request Code = {}",
                        response.request().url() + ":" + response.code() + ":" +
                            response.headers());

                    // There is no separate 401 branch here. Every non-200 status, 401 included, is
                    // logged with its body and becomes SGEx_BadRequest.
                    if (response.code() != 200) {
                        try {
                            logger.info("Could not create the patients in SGP. Http code: {}, headers: {}, request: {}",
                                response.code(), response.headers(), response.request());
                            var body = response.body();
                            if (body != null) {
                                var json_output = body.string();
                                logger.error("Response content = \n{}", json_output);
                            }
                            logger.error("headers:{}", response.headers());
                        } catch (Exception e1) {
                            // problem reading response body
                            logger.warn("problem reading response body", e1);
                        }
                        throw new SGEx_BadRequest("Answer is not OK", "Could not create the patients in SGP:" + response.code());
                    }

                    // The response is expected to be a JSON array of patients, which becomes the
                    // method's result.
                    String json_output = response.body().string();
                    // -------------------------------------------------
                    // save patient metadata from response
                    // -------------------------------------------------
                    logger.info("Response content = \n{}", json_output);
                    return mapper.readValue(json_output, new TypeReference<List<SgpPatientTO>>() {
                    });
                } catch (IOException e) {
                    logger.warn("Could not reach endpoint : {}", endpoint);
                    throw new SGEx_InternalError("Could not reach endpoint : " + endpoint, e);
                }
            }, maxAttempts, initialDelay, TimeUnit.SECONDS);
        } catch (Exception e) {
            // As in getPatientInfo, every escaping exception, including SGEx_InternalError and
            // SGEx_BadRequest, is rewrapped as SGEx_MaxRetryLimitReached.
            logger.error("Failed to save patients after retries", e);
            throw new SGEx_MaxRetryLimitReached("Failed to save patients after retries", e);
        }
    }

    /**
     * Has no retry of its own. It takes the MAC address and SGP username from clientData, and the
     * URLs, SGA source and token from TokenProvider. It then returns whatever obtainSGPSessionId
     * returns.
     */
    @Override
    public String getValidSgpToken(LocalClientData clientData) {
        // gather auth params
        TokenInfo tokenInfo = tokenProvider.getTokenInfo();
        var mac_address = clientData.mac_address;
        var url_sgp = tokenInfo.getUrl_sgp();
        var url_sga = tokenInfo.getUrl_sga();
        var username_sgp = clientData.username_sgp;
        var source_sga = tokenInfo.getSource_sga();
        var token = tokenInfo.getToken();

        logger.info("Getting SGP token for user {}", username_sgp);
        logger.info("sga url: " + url_sga);
        logger.info("sgp url: " + url_sgp);
        // The source gets a prefix; for example, source_sga ABC is sent as DDM_SGA_ABC.
        return ddmSgpServices.obtainSGPSessionId(mac_address, url_sga, url_sgp, username_sgp, "DDM_SGA_" + source_sga, token);
    }

    /**
     * Retrieve an unwrap key given a certain alias
     * @param sgp_host : sgp host
     * @param key : key of the request unwrap
     * @param cookie_sgp : sgp cookie to authenticate
     * @return unwrap key as string
     */
    @Override
    public String getUnwrapKey(String sgp_host,
                               String key,
                               String cookie_sgp) {
        try {
            // Same retry and error flow as getPatientInfo, but this GET sends only the no-cache
            // and Cookie headers.
            return RetryUtils.retryWithBackoff(() -> {
                logger.info("Checking unwrap key {} in SGP", key);
                // The key is joined into the path unchanged; for example, host h and key k give
                // h/dg/unwrapkey/k.
                String endpoint = sgp_host + "/dg/unwrapkey/" + key;

                logger.info("sgp endpoint: {}", endpoint);

                Request request = new Request.Builder()
                    .url(endpoint)
                    .header("no-cache", "no-cache")
                    .header("Cookie", cookie_sgp)
                    .get()
                    .build();



                // As in getPatientInfo, the response is closed by try-with-resources on every
                // path, including the throws below.
                try (Response response = SG2HttpOkhttpHelper.getHttp_client().newCall(request).execute()) {
                    logger.info("TOKEN request Code = {}: {}, headers: {}", response.request().url(),
                        response.code(), response.headers());

                    if (response.code() != 200) {
                        if (response.code() == 401) {
                            // A 401 raises SGEx_Unauthorized without logging the body.
                            throw new SGEx_Unauthorized("Unauthorized", "You are not authorized to access this resource, maybe you are not logged in");
                        } else {
                            try {
                                logger.info("Could not find unwrap for key {} in SGP. Http code: {}, headers: {}", key, response.code(),
                                    response.headers());
                                var body = response.body();
                                if (body != null) {
                                    var json_output = body.string();
                                    logger.error("Response content = \n{}", json_output);
                                }
                            } catch (Exception e1) {
                                // problem reading response body
                                logger.warn("problem reading response body", e1);
                            }
                        }
                        // Reached for every status other than 200 and 401, after the body has been
                        // logged where possible.
                        throw new SGEx_BadRequest("Answer is not OK", "Could not find unwrap in SGP:" + response.code());
                    }

                    var body = response.body();
                    // The raw body is the result and is returned without any JSON parsing.
                    String unwrap_key = body.string();

                    // A literal null body, in any case, yields a null return instead of an
                    // exception.
                    if ("null".equalsIgnoreCase(unwrap_key)) {
                        logger.info("Unwrap for the key '{}' does not exist in SGP database", key);
                        return null;
                    }

                    logger.info("Unwrap key retrieved for '{}'", key);
                    return unwrap_key;
                }
            }, maxAttempts, initialDelay, TimeUnit.SECONDS);
        } catch (Exception e) {
            // Wraps every escaping exception, 401 included, in SGEx_MaxRetryLimitReached, keeping
            // the cause.
            logger.error("Failed to get unwrap key info after retries", e);
            throw new SGEx_MaxRetryLimitReached("Failed to get unwrap info after retries", e);
        }

    }

}
