/*
 * Calls the remote file service over HTTP to fetch one file's readable attributes, a file's
 * encryption details, or a filtered list of downloadable output files. Each public method takes a
 * bearer token from the token provider, builds its URL from the current account's base URL plus a
 * v1 or v2 path, sends a GET through a shared OkHttp client, and parses the JSON body. The
 * injected account manager and token provider are the only state kept between calls.
 */
package com.sg2.upload.cli.gen2.download;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sg2.commons.lib.exceptions.SGEx_InternalError;
import com.sg2.ddm.client.services.SG2HttpOkhttpHelper;
import com.sg2.upload.cli.account.AccountManager;
import com.sg2.upload.cli.account.UserClientAccount;
import com.sg2.upload.cli.gen2.domain.FicAttributes;
import com.sg2.upload.cli.gen2.domain.IOType;
import com.sg2.upload.cli.gen2.domain.PlatformFileAttributes;
import com.sg2.upload.cli.gen2.domain.VersionInfo;
import com.sg2.upload.cli.gen2.security.TokenInfo;
import com.sg2.upload.cli.gen2.security.TokenProvider;
import com.sg2.upload.cli.gen2.upload.FicServiceException;
import com.sg2.upload.cli.to.LocalClientData;

import io.micronaut.http.HttpResponse;
import io.micronaut.http.uri.UriBuilder;

import java.time.LocalDateTime;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.inject.Inject;

import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FicServiceClientImpl implements FicServiceClient {

    private static final Logger logger = LoggerFactory.getLogger(FicServiceClientImpl.class);

    /**
     * Account manager
     */
    AccountManager accountManager;

    /**
     * Supplies the bearer token for the Authorization header; each call fetches a fresh token
     * before building its request.
     */
    TokenProvider tokenProvider;


    @Inject
    public FicServiceClientImpl(AccountManager accountManager, TokenProvider tokenProvider) {
        this.accountManager = accountManager;
        this.tokenProvider = tokenProvider;
    }

    /**
     * Reads the base URL from the current account on every call, so a change of account applies to
     * the next request. A null or empty base URL raises an internal error before any request is
     * sent; otherwise the result is the base URL followed by /api/fic/v2.
     */
    private String constructFicV2Url() {
        UserClientAccount userClientAccount = accountManager.currentAccount();
        LocalClientData clientData = userClientAccount.clientData;
        String apiBaseUrl = clientData.getBaseUrl();
        if (apiBaseUrl == null || apiBaseUrl.isEmpty()) {
            throw new SGEx_InternalError("Failed to execute GraphQL query due to an invalid URL: " + apiBaseUrl);
        }
        String ficSvcUrl = apiBaseUrl + "/api/fic/v2";
        logger.info("Fic Svc v2 Url:{}", ficSvcUrl);
        return ficSvcUrl;
    }
    /**
     * Same as the v2 builder but appends /api/fic/v1; only the encryption-details request uses it.
     */
    private String constructFicV1Url() {
        UserClientAccount userClientAccount = accountManager.currentAccount();
        LocalClientData clientData = userClientAccount.clientData;
        String apiBaseUrl = clientData.getBaseUrl();
        if (apiBaseUrl == null || apiBaseUrl.isEmpty()) {
            throw new SGEx_InternalError("Failed to execute GraphQL query due to an invalid URL: " + apiBaseUrl);
        }
        String ficSvcUrl = apiBaseUrl + "/api/fic/v1";
        logger.info("Fic Svc v1 Url:{}", ficSvcUrl);
        return ficSvcUrl;
    }


    @Override
    public FicAttributes getFile(long ficId) throws FicServiceException {
        // The token lookup and URL building run outside the try, so their exceptions reach the
        // caller unwrapped rather than as FicServiceException.
        final TokenInfo tokenInfo = tokenProvider.getTokenInfo();
        String url = constructFicV2Url() + "/readable?ficId=" + ficId;
        final Request request = new Request.Builder()
                .get()
                .url(url)
                .header("Authorization", tokenInfo.getBearerToken())
                .header("Accept", "*/*")
                .build();


        // The caller gets this empty object back when the status is not 200 or the body is
        // missing; those cases raise no error.
        FicAttributes ficAttributes = new FicAttributes();
        try {
            // Try-with-resources closes the response and its body even when parsing throws.
            try (Response response = SG2HttpOkhttpHelper.getHttp_client().newCall(request).execute()) {
                logger.info("Calling fic service Url:{}, response code = {}", url,response.code());
                if (response.code() == HttpResponse.ok().code() && response.body() != null)  {
                     ficAttributes = FicAttributes.fromJson(response.body().string());
                }
            }
            return ficAttributes;
        }
        catch (Exception e) {
            // Network, I/O and JSON parsing failures are all wrapped here, with the original
            // exception kept as the cause.
            throw new FicServiceException("Unable to process FicServiceClient getFile method. ", e);
        }
    }

    @Override
    public FicResponse getWrappedEncryptionDetails(Long fileId) throws FicServiceException {
        final TokenInfo tokenInfo = tokenProvider.getTokenInfo();
        String url = constructFicV1Url() + "/"+fileId;
        // Besides the token, this request carries a new random correlation id and a user agent
        // built from the Implementation-Version property.
        final Request request = new Request.Builder()
                .get()
                .url(url)
                .header("Authorization", tokenInfo.getBearerToken())
                .header("Accept", "*/*")
                .header("CORRELATION_ID", String.valueOf(UUID.randomUUID()))
                .header("X-User-Agent",  "CLI:" + VersionInfo.getInstance().toFlatProperties().get("Implementation-Version"))
                .build();


        // As in getFile, a non-200 status or a missing body returns this empty response instead of
        // an error.
        FicResponse ficResponse = new FicResponse();
        try {
            try (Response response = SG2HttpOkhttpHelper.getHttp_client().newCall(request).execute()) {
                logger.info("Calling fic service Url:{}, response code = {}", url,response.code());
                if (response.code() == HttpResponse.ok().code() && response.body() != null)  {
                    // Unknown JSON properties are ignored, so extra fields from the service do not
                    // fail the parse.
                    ficResponse = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).readValue(response.body().string(), FicResponse.class);
                }
            }
            return ficResponse;
        }
        catch (Exception e) {
            throw new FicServiceException("Unable to process FicServiceClient getFile method. ", e);
        }
    }

    @Override
    public List<PlatformFileAttributes> getFileAttributesByDateAndExtension(
            final LocalDateTime dateAfter,
            final List<String> extension) throws FicServiceException {
        final TokenInfo token = tokenProvider.getTokenInfo();
        final String baseUrl = constructFicV2Url();
        // Build the URL with query parameters
        final UriBuilder uriBuilder = UriBuilder.of(baseUrl + "/attributes/filter");
        // Filters must be added to the builder before build() is called, because the URL string is
        // taken from the built URI.
        apply(dateAfter, extension, uriBuilder);
        final String url = uriBuilder.build().toString();

        logger.info("Requesting URL: {}", url);
        // Prepare the request
        final Request request = new Request.Builder()
                .get()
                .url(url)
                .header("Authorization", token.getBearerToken())
                .header("Accept", "application/json")
                .build();

        // Unlike the other two methods, a non-200 status here is treated as an error rather than
        // an empty result.
        try (Response response = SG2HttpOkhttpHelper.getHttp_client().newCall(request).execute()) {

            logger.info("Response Code: {}", response.code());

            // Check if the response code indicates success
            if (response.code() == HttpResponse.ok().code() && response.body() != null) {
                // Convert response body to string and return
                final String responseBody = response.body().string();
                return PlatformFileAttributes.fromJsonList(responseBody);
            }
            else {
                // Because this is thrown inside the try, the catch below wraps it again, so
                // callers see the outer message with this exception as the cause.
                throw new FicServiceException("Error while fetching file attributes. HTTP Status: " + response.code());
            }
        } catch (Exception e) {
            throw new FicServiceException("Unable to process FicServiceClient getFilteredFileAttributes method.", e);
        }
    }

    /**
     * Applies filters (date and storage path) to the URI builder.
     *
     * @param dateAfter The date to filter by, sent as the "since" parameter.
     * @param extension The storage path suffixes to filter by; each is prefixed with a "*" wildcard.
     * @param uriBuilder The URI builder to which the query parameters will be added.
     */
    private void apply(final LocalDateTime dateAfter, final List<String> extension, final UriBuilder uriBuilder) {
        // A null or empty list sends no path filter. Each suffix gets a leading * unless it
        // already has one, and the results are comma-joined into one parameter, so [".csv",
        // "*.txt"] becomes *.csv,*.txt.
        if (extension != null && !extension.isEmpty()) {
            List<String> internalStoragePaths = extension.stream()
                    .map(path -> path.startsWith("*") ? path : "*" + path)
                    .collect(Collectors.toList());
            uriBuilder.queryParam("internalStoragePath", String.join(",", internalStoragePaths));
        }
        // Add date filter if dateAfter is provided
        if (dateAfter != null) {
            // LocalDateTime.toString gives ISO-8601 local date-time text with no zone offset.
            uriBuilder.queryParam("since", dateAfter.toString());
        }

        // Only downloadable output files are requested.
        uriBuilder.queryParam("downloadable", true);
        // These two filters are added on every call, whatever the arguments.
        uriBuilder.queryParam("ioType", IOType.OUTPUT.name());
    }
}
