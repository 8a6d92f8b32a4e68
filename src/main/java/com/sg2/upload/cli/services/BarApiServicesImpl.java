/*
 * Wraps the HTTP calls that the uploader makes to the bar API: it creates and lists patients,
 * creates and fetches bars, reads the upload limit, triggers post-upload workflows, renames files
 * before upload and checks health. Each request is built with OkHttp and sent through the shared
 * client from SG2HttpOkhttpHelper. Apart from the health check, every request also carries auth
 * headers, taken from TokenProvider's TokenInfo together with the machine's MAC address. One
 * ObjectMapper writes request bodies and reads replies, and most replies are unwrapped from their
 * "data" field. The short overloads of getBar and getUploadLimit look up the token, MAC address
 * and base URL themselves and then delegate to the explicit overloads. Network and JSON read
 * failures become SGEx_InternalError, while non-200 replies become SGEx exceptions built from the
 * status code or the reply body.
 */
package com.sg2.upload.cli.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sg2.bar.api.lib.to.BarApiTo;
import com.sg2.bar.api.lib.to.NewBarApiTo;
import com.sg2.bar.api.lib.to.PatientTo;
import com.sg2.commons.lib.exceptions.SGExFactory;
import com.sg2.commons.lib.exceptions.SGEx_BadRequest;
import com.sg2.commons.lib.exceptions.SGEx_InternalError;
import com.sg2.commons.lib.exceptions.SGEx_Unauthorized;
import com.sg2.ddm.client.services.SG2HttpOkhttpHelper;
import com.sg2.upload.cli.daemon.ApiConnectionException;
import com.sg2.upload.cli.exceptions.JsonExceptions;
import com.sg2.upload.cli.gen2.security.TokenInfo;
import com.sg2.upload.cli.gen2.security.TokenProvider;
import com.sg2.upload.cli.to.LocalClientData;

import io.micronaut.context.annotation.Property;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Only one instance exists, so the mapper and the injected services are shared by every call, and
 * every call fetches a fresh TokenInfo instead of caching one.
 */
@Singleton
public class BarApiServicesImpl implements BarApiServices {
    private static final Logger logger = LoggerFactory.getLogger(BarApiServicesImpl.class);

    /**
     * Returned by getUploadLimit when a 200 reply has no body or its body cannot be parsed as a
     * long.
     */
    private static final long FALLBACK_UPLOAD_LIMIT = 171798691840L; //160 GiB in bytes

    private final ClientLocalDataServices clientDataServices;

    /**
     * Set in the constructor to ignore unknown properties; it is used both to serialize request
     * payloads and to bind reply JSON.
     */
    private ObjectMapper mapper = new ObjectMapper();

    private TokenProvider tokenProvider;

    /**
     * Sent as the X-API-Uploader-Version header on the bar, upload-limit, workflow and file-update
     * requests, but not on the two patient requests.
     */
    @Property(name = "sg2-api.client.version")
    String currentClientVersion;

    @Inject
    public BarApiServicesImpl(final ClientLocalDataServices clientDataServices, final TokenProvider tokenProvider) {
        this.clientDataServices = clientDataServices;
        this.tokenProvider = tokenProvider;
        // Turns off failures on unknown properties, so those properties in replies do not abort
        // reading.
        this.mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * POSTs the serialized patient to the base URL plus "/patients" and returns the patient the
     * server sends back, not the argument. A 401 reply becomes SGEx_Unauthorized, and any other
     * non-200 reply becomes SGEx_BadRequest carrying the headers, code and message. The
     * X-Auth-UUID header comes from clientData.mac_address, not from clientDataServices.
     */
    @Override
    public PatientTo createPatient(final LocalClientData clientData, final PatientTo patient) {
        TokenInfo tokenInfo= this.tokenProvider.getTokenInfo();

        String endpoint = clientData.bar_api_base_url + "/patients";

        String post_json;
        // A serialization failure is logged with the patient's toString and rethrown as
        // SGEx_InternalError before any request is built.
        try {
            post_json = mapper.writeValueAsString(patient);
        } catch (JsonProcessingException e) {
            SGEx_InternalError ex = new SGEx_InternalError("Could not convert patients to json", e);
            logger.error(ex.code + " - Could not convert patients to json : {}", patient.toString());
            throw ex;
        }

        RequestBody requestBody = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                post_json);

        Request request = new Request.Builder()
                .url(endpoint)
                .header("no-cache", "no-cache")
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .header("X-Auth-Tenant", String.valueOf(tokenInfo.getClientId()))
                .header("X-Auth-Token", tokenInfo.getToken())
                .header("X-Auth-UUID", clientData.mac_address)
                .post(requestBody)
                .build();

        // Try-with-resources closes the response on every path, including the throws, so the
        // connection is released.
        try (Response response = SG2HttpOkhttpHelper.getHttp_client().newCall(request).execute()) {
            logger.debug("http response code = {}", response.code());

            if (response.code() == 200) {
                String json_output = response.body().string();
                logger.debug("JSON is = \n{}", json_output);
                // The server wraps its payload in "data"; that node is written back to text and
                // then bound to PatientTo, so extra fields in it are ignored.
                JsonNode json_node = mapper.readTree(json_output).get("data");
                String created_patient_json = json_node.toString();
                logger.info("Patient JSON is = \n{}", created_patient_json);

                return mapper.readValue(created_patient_json, PatientTo.class);
            } else if (response.code() == 401) {
                logger.error("unauthorized to create patient");
                throw new SGEx_Unauthorized("Unauthorized","You are not authorized to access this resource, maybe you are not logged in");
            } else {
                throw new SGEx_BadRequest("Answer is not OK","Could not create the patients in SGA:" + response.headers() + ":" + response.code() + ":" + response.message());
            }
        } catch (IOException e) {
            SGEx_InternalError ex = new SGEx_InternalError("Could not reach endpoint : " + endpoint, e);
            logger.error(ex.code + " - Could not reach endpoint : {} with json :\n{}", endpoint, post_json);
            throw ex;
        }

    }

    /**
     * GETs patients by joining the refs with commas into one query parameter. For example,
     * ["a1","b2"] gives "/patients/?personalInformationIds=a1,b2", and an empty list gives an
     * empty value. The refs are joined as they are, and the MAC address comes from
     * clientDataServices rather than from clientData. Error handling matches createPatient.
     */
    @Override
    public List<PatientTo> getPatients(final LocalClientData clientData, final List<String> patientRefs) {
        String endpoint = clientData.bar_api_base_url + "/patients";
        TokenInfo tokenInfo= this.tokenProvider.getTokenInfo();

        Request request = new Request.Builder()
                .url(endpoint + "/?personalInformationIds="+String.join(",", patientRefs))
                .header("no-cache", "no-cache")
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .header("X-Auth-Tenant", String.valueOf(tokenInfo.getClientId()))
                .header("X-Auth-Token", tokenInfo.getToken())
                .header("X-Auth-UUID", clientDataServices.get_mac_address())
                .get()
                .build();

        try (Response response = SG2HttpOkhttpHelper.getHttp_client().newCall(request).execute()) {
            logger.debug("http response code = {}", response.code());

            if (response.code() == 200) {
                String json_output = response.body().string();
                logger.info("JSON is = \n{}", json_output);
                JsonNode json_node = mapper.readTree(json_output).get("data");
                String created_patient_json = json_node.toString();
                logger.info("Patient JSON is = \n{}", created_patient_json);

                // The anonymous TypeReference keeps the element type at runtime, so the list holds
                // PatientTo objects rather than maps.
                return mapper.readValue(created_patient_json, new TypeReference<List<PatientTo>>() {});
            } else if (response.code() == 401) {
                logger.error("unauthorized to create patient");
                throw new SGEx_Unauthorized("Unauthorized","You are not authorized to access this resource, maybe you are not logged in");
            } else {
                throw new SGEx_BadRequest("Answer is not OK","Could not create the patients in SGA:" + response.headers() + ":" + response.code() + ":" + response.message());
            }
        } catch (IOException e) {
            SGEx_InternalError ex = new SGEx_InternalError("Could not reach endpoint : " + endpoint, e);
            logger.error(ex.code + " - Could not reach endpoint : {}", endpoint);
            throw ex;
        }

    }

    /**
     * POSTs the bar to "/bars/legacy" and returns the reply's "data" node as raw JSON text,
     * leaving the caller to parse it.
     */
    @Override
    public String createBar(NewBarApiTo bar_api_to, LocalClientData clientData) {
        String endpoint = clientData.bar_api_base_url + "/bars/legacy";
        TokenInfo tokenInfo= this.tokenProvider.getTokenInfo();

        logger.info("1 - Endpoint "+endpoint);

        String post_json;
        try {
            post_json = mapper.writeValueAsString(bar_api_to);
        } catch (JsonProcessingException e) {
            SGEx_InternalError ex = new SGEx_InternalError("Could not convert bar to json", e);

            logger.error(ex.code + " - Could not convert bars to json : {}", bar_api_to.toString());
            throw ex;
        }
        // The full request JSON is logged at info level here, and again on the IOException path.
        logger.info("2 - Post json "+post_json);

        RequestBody requestBody = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                post_json);

        Request request = new Request.Builder()
                .url(endpoint)
                .header("no-cache", "no-cache")
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .header("X-Auth-Token", tokenInfo.getToken())
                .header("X-Auth-Tenant", String.valueOf(tokenInfo.getClientId()))
                .header("X-Auth-UUID", clientData.mac_address)
                .header("X-API-Uploader-Version", currentClientVersion)
                .post(requestBody)
                .build();

        logger.info("3 - Before request");

        try (Response response = SG2HttpOkhttpHelper.getHttp_client().newCall(request).execute()) {
            logger.debug("http response code = {}", response.code());

            if (response.code() == 200) {
                String json_output = response.body().string();
                logger.debug("3 - JSON is = \n{}", json_output);
                final JsonNode json_node = mapper.readTree(json_output).get("data");
                String bar_response = json_node.toString();


                logger.info("5 - Bar API JSON is = \n{}", bar_response);
                return bar_response;
            } else {
                // For 400 and 404 replies, the exception is built from the reply's "data" node by
                // JsonExceptions.buildException. Every other non-200 code hands the whole body to
                // SGExFactory.get.
                if (response.code() == 400) {
                    logger.error("8 - Bad request : " + response);
                    String json_output = response.body().string();
                    throw JsonExceptions.buildException(mapper.readTree(json_output).get("data"));
                }
                if (response.code() == 404) {
                    logger.error("404, endpoint not found : " + endpoint);
                    String json_output = response.body().string();
                    throw JsonExceptions.buildException(mapper.readTree(json_output).get("data"));
                }
                logger.error("10 - ELSE");

                // response.body().string() can be read only once, so each branch reads it exactly
                // once before throwing.
                throw SGExFactory.get(response.body().string());

            }
        } catch (IOException e) {
            SGEx_InternalError ex = new SGEx_InternalError("Could not create batch request analysis, server is not reachable", e);
            logger.error(ex.code + " - Could not reach endpoint : {} with json :\n{}", endpoint, post_json);
            throw ex;
        }
    }

    /**
     * Maps a numeric bar status to a display label by grouping codes into waiting, upload,
     * pipeline, error and finished labels. Any code that is not listed falls to the default; for
     * example, 12345 gives "Status code unknown (12345)".
     */
    @Override
    public String getReadableStatus(final int bar_status) {
        String r;

        switch (bar_status) {
            case 104000:
                r = "Waiting for upload";
                break;
            case 304000:
            case 404000:
            case 604000:
            case 704000:
            case 894000:
            case 904000:
                r = "Upload in progress";
                break;
            case 1001000:
            case 1003000:
            case 1004000:
            case 1204000:
            case 1304000:
            case 1394000:
            case 1404000:
            case 1494000:
            case 1504000:
            case 1594000:
            case 1604000:
            case 1694000:
            case 2004000:
                r = "Pipeline running";
                break;
            case 1384000:
            case 1584000:
            case 504000:
            case 2104000:
            case 1484000:
            case 1104000:
            case 1684000:
            case 1002000:
            case 804000:
                r = "Error";
                break;
            case 2204000:
                r = "Finished";
                break;
            default:
                r = "Status code unknown (" + bar_status + ")";
        }
        return r;
    }

    /**
     * Fetches the bar through the token-resolving overload and returns its status_id cast to int,
     * the type that getReadableStatus accepts.
     */
    @Override
    public int getStatus(final long clientId, final long barId) {
        BarApiTo bar = getBar(clientId, barId);
        return (int) bar.status_id;
    }

    /**
     * GETs "/bars/{bar_id}" using the token, MAC address and base URL passed in by the caller,
     * then binds the reply's "data" node to BarApiTo. This method has no special 401 branch: a 400
     * reply goes through JsonExceptions, and any other failure code goes through SGExFactory.
     */
    @Override
    public BarApiTo getBar(final long clientId, final long bar_id, final String sgaToken, final String macAddress, final String barApiBaseUrl) {

        String endpoint = barApiBaseUrl + "/bars/" + bar_id;

        Request request = new Request.Builder()
                .url(endpoint)
                .header("no-cache", "no-cache")
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .header("X-Auth-Token", sgaToken)
                .header("X-Auth-Tenant", String.valueOf(clientId))
                .header("X-Auth-UUID", macAddress)
                .header("X-API-Uploader-Version", currentClientVersion)
                .get()
                .build();

        logger.info("request sent to {}", endpoint);

        try (Response response = SG2HttpOkhttpHelper.getHttp_client().newCall(request).execute()) {
            logger.debug("http response code = {}", response.code());
            if (response.code() == 200) {
                String json_output = response.body().string();
                logger.debug("JSON is = \n{}", json_output);
                JsonNode json_node = mapper.readTree(json_output).get("data");
                String bar_response = json_node.toString();
                logger.info("Bar JSON is = \n{}", bar_response);

                return mapper.readValue(bar_response, BarApiTo.class);
            } else {
                if (response.code() == 400) {
                    logger.error("Bad request : " + response);
                    String json_output = response.body().string();
                    throw JsonExceptions.buildException(mapper.readTree(json_output).get("data"));
                }
                throw SGExFactory.get(response.body().string());
            }
        } catch (IOException e) {
            SGEx_InternalError ex = new SGEx_InternalError("Could not find batch request analysis, server is not reachable", e);
            logger.error(ex.code + " - Could not reach endpoint : {} with id :\n{}", endpoint, bar_id);
            throw ex;
        }
    }

    /**
     * Resolves the token from TokenProvider and the MAC address and base URL from
     * clientDataServices, then delegates to the explicit overload.
     */
    @Override
    public BarApiTo getBar(final long clientId, final long barId) {
        TokenInfo tokenInfo = this.tokenProvider.getTokenInfo();

        return this.getBar(clientId, barId, tokenInfo.getToken(), clientDataServices.get_mac_address(), clientDataServices.getBarApiBaseUrl());
    }

    /**
     * GETs "/conf/uploader/upload-limit", whose body is a bare number of bytes, not JSON wrapped
     * in "data". For example, "1099511627776" is returned as that long. "abc", or text with
     * surrounding whitespace that Long.parseLong rejects, is logged and replaced by
     * FALLBACK_UPLOAD_LIMIT.
     */
    @Override
    public long getUploadLimit(final long clientId, final String sgaToken, final String macAddress, final String barApiBaseUrl) {
        final String endpoint = barApiBaseUrl + "/conf/uploader/upload-limit";

        final Request request = new Request.Builder()
                .url(endpoint)
                .header("no-cache", "no-cache")
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .header("X-Auth-Token", sgaToken)
                .header("X-Auth-Tenant", String.valueOf(clientId))
                .header("X-Auth-UUID", macAddress)
                .header("X-API-Uploader-Version", currentClientVersion)
                .get()
                .build();

        logger.info("request sent to {}", endpoint);

        try (final Response response = SG2HttpOkhttpHelper.getHttp_client().newCall(request).execute()) {
            logger.debug("http response code = {}", response.code());
            if (response.code() == 200) {
                // A missing body is not an error; the fallback limit is returned instead.
                if (response.body() != null) {
                    final String body = Objects.requireNonNull(response.body()).string();
                    long limit = FALLBACK_UPLOAD_LIMIT;
                    try {
                        limit = Long.parseLong(body);
                    } catch (final NumberFormatException e) {
                        logger.error("Invalid upload limit returned: {}. Expected format is a long value in bytes. Example: 171798691840", body);
                    }
                    return limit;
                } else {
                    return FALLBACK_UPLOAD_LIMIT;
                }
            } else {
                // A non-200 reply is still an error here and is not replaced by the fallback.
                if (response.code() == 400) {
                    logger.error("Bad request : " + response);
                    final String json_output = response.body().string();
                    throw JsonExceptions.buildException(mapper.readTree(json_output).get("data"));
                }
                throw SGExFactory.get(response.body().string());
            }
        } catch (final IOException e) {
            final SGEx_InternalError ex = new SGEx_InternalError("Could not check upload limit, server is not reachable", e);
            logger.error(ex.code + " - Could not reach endpoint : {}", endpoint);
            throw ex;
        }
    }

    /**
     * Same lookups as the short getBar overload, delegating to the explicit getUploadLimit.
     */
    @Override
    public long getUploadLimit(final long clientId) {
        final TokenInfo tokenInfo = this.tokenProvider.getTokenInfo();

        return this.getUploadLimit(clientId, tokenInfo.getToken(), clientDataServices.get_mac_address(), clientDataServices.getBarApiBaseUrl());
    }

    /**
     * POSTs {"clientId":"<id>"} to "/bars/{barId}/workflows"; only a 200 reply counts as success.
     * The clientId argument goes only into the body, while X-Auth-Tenant comes from the token's
     * client id. Any exception in the whole sequence is logged with its cause and rethrown as
     * SGEx_InternalError, so callers see a single type. That includes token lookup, serialization,
     * network failure and a non-200 reply.
     */
    @Override
    public void triggerPostUploadWorkflows(final long barId, final long clientId) {
        try {
            final TokenInfo tokenInfo = this.tokenProvider.getTokenInfo();
            final String macAddress = clientDataServices.get_mac_address();
            final String barApiBaseUrl = clientDataServices.getBarApiBaseUrl();
            // For example, barId 42 gives the path "/bars/42/workflows".
            final String endpoint = barApiBaseUrl + String.format("/bars/%d/workflows", barId);

            final Map<String, String> body = new HashMap<>();
            // The client id is sent as a JSON string value, not as a number.
            body.put("clientId", String.valueOf(clientId));

            final String postJson = mapper.writeValueAsString(body);
            logger.info("Triggering post upload workflows for bar {}", barId);
            logger.info("Post json "+postJson);

            final RequestBody requestBody = RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"),
                    postJson);

            final Request request = new Request.Builder()
                    .url(endpoint)
                    .header("no-cache", "no-cache")
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json")
                    .header("X-Auth-Token", tokenInfo.getToken())
                    .header("X-Auth-Tenant", String.valueOf(tokenInfo.getClientId()))
                    .header("X-Auth-UUID", macAddress)
                    .header("X-API-Uploader-Version", currentClientVersion)
                    .post(requestBody)
                    .build();

            try (final Response response = SG2HttpOkhttpHelper.getHttp_client().newCall(request).execute()) {
                logger.info("Trigger post upload workflows response code: {}", response.code());
                if (response.code() == 200) {
                    logger.info("Successfully triggered post upload workflows for bar {}", barId);
                } else {
                    // This checked exception does not escape; the outer catch wraps it.
                    throw new CannotTriggerPostUploadWorkflowsException("Could not trigger post upload workflows for bar " + barId);
                }
            }
        } catch (final Exception e) {
            final SGEx_InternalError ex = new SGEx_InternalError("Could not trigger post upload workflows", e);
            logger.error("Could not trigger post upload workflows for bar {}", barId, e);
            throw ex;
        }
    }

    /**
     * PUTs the serialized FilesToUpdateCommand to "/fics/{barId}/updateFicsBeforeUpload". The 200
     * reply is a top-level JSON object, not one wrapped in "data", and Jackson turns its string
     * keys into Long. For example, {"17":"a.fastq"} becomes 17L -> "a.fastq". A serialization
     * failure is thrown as JsonProcessingException before any request is built, because that step
     * sits outside the try.
     */
    @Override
    public Map<Long, String> updateFilesBeforeUpload(long clientId, long barId, FilesToUpdateCommand filesToUpdate, String sgaToken, String macAddress, String barApiBaseUrl) throws JsonProcessingException {
        String endpoint = barApiBaseUrl + "/fics/" + barId + "/updateFicsBeforeUpload";
        RequestBody body = RequestBody.create(mapper.writeValueAsString(filesToUpdate), MediaType.get("application/json; charset=utf-8"));

        Request request = new Request.Builder()
                .url(endpoint)
                .header("no-cache", "no-cache")
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .header("X-Auth-Token", sgaToken)
                .header("X-Auth-Tenant", String.valueOf(clientId))
                .header("X-Auth-UUID", macAddress)
                .header("X-API-Uploader-Version", currentClientVersion)
                .put(body)
                .build();

        logger.info("request sent to {}", endpoint);

        try (Response response = SG2HttpOkhttpHelper.getHttp_client().newCall(request).execute()) {
            if (response.code() == 200) {
                String json_output = response.body().string();
                return mapper.readValue(json_output, new TypeReference<Map<Long, String>>() {
                });
            } else {
                if (response.code() == 400) {
                    logger.error("Bad request : " + response);
                    String json_output = response.body().string();
                    throw JsonExceptions.buildException(mapper.readTree(json_output).get("data"));
                }
                throw SGExFactory.get(response.body().string());
            }
        } catch (IOException e) {
            SGEx_InternalError ex = new SGEx_InternalError("Could not update fics before upload: ", e);
            logger.error(ex.code + " - Could not update fics before upload : {} for BAR id :\n{}", endpoint, barId);
            throw ex;
        }
    }

    @Override
    public void healthCheck(String url) throws ApiConnectionException, IOException {
        if (!url.matches("^https?://.*")) {
            throw new IllegalArgumentException("url does not start with http(s)://");
        }

        Request request = new Request.Builder()
                .url(url + "/health")
                .build();

        OkHttpClient http_client = SG2HttpOkhttpHelper.getHttp_client();

        try (Response resp = http_client.newCall(request).execute()) {
            if (resp.code() != 200) {
                throw new ApiConnectionException(new Exception("Bar Api healthCheck failed, received status " + resp.code()));
            }
        }
    }

    /**
     * Request payload for updateFilesBeforeUpload, serialized under its public field names
     * clientId, barId and fileData.
     */
    public static class FilesToUpdateCommand {
        public long clientId;
        public long barId;
        public List<FileToUpdateCommand> fileData;
    }

    /**
     * One file id and name pair inside fileData; the no-argument constructor lets Jackson create
     * instances when reading.
     */
    public static class FileToUpdateCommand {
        public Long fileId;
        public String fileName;

        public FileToUpdateCommand() {
        }

        public FileToUpdateCommand(Long fileId, String fileName) {
            this.fileId = fileId;
            this.fileName = fileName;
        }
    }
}
