/*
 * Probes backend services over HTTP and reports each one as up or down on the console. Both public
 * checks read the current TokenInfo, resolve base URLs from its source through ServiceUrlLocator,
 * log them, and chain check calls with &&. The first service that fails therefore stops the
 * remaining probes and makes the result false. The IAM address comes from configuration and can be
 * replaced through setIamUrl.
 */
package com.sg2.upload.cli.services;

import com.sg2.upload.cli.gen2.security.TokenInfo;
import com.sg2.upload.cli.gen2.security.TokenProvider;
import com.sg2.upload.cli.tools.ClientLogger;
import com.sg2.upload.cli.tools.ServiceUrlLocator;

import io.micronaut.context.annotation.Value;
import io.micronaut.http.HttpRequest;
import io.micronaut.http.HttpResponse;
import io.micronaut.http.HttpStatus;
import io.micronaut.http.client.HttpClient;
import io.micronaut.http.client.annotation.Client;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class HealthCheckService {

    private static final Logger log = LoggerFactory.getLogger(HealthCheckService.class);

    @Inject
    TokenProvider tokenProvider;

    @Inject
    ServiceUrlLocator serviceUrlLocator;

    @Inject
    @Client("/")
    HttpClient httpClient;

    @Inject
    ClientLogger console;

    /**
     * Resolved from the iam.host property, falling back to the default inside the placeholder when
     * the property is absent.
     */
    @Value("${iam.host:`https://iam.vendor.example`}")
    private String iamUrl;

    /**
     * Package-private, so only code in this package can replace the configured IAM address.
     */
    void setIamUrl(String iamUrl) {
        this.iamUrl = iamUrl;
    }

    public boolean isGen2Healthy() {

        // Only the SGP URL comes straight from the token; the other addresses are looked up from
        // the token's source.
        final TokenInfo tokenInfo = tokenProvider.getTokenInfo();
        final String sgpUrl = tokenInfo.getUrl_sgp();
        final String baseUrl = serviceUrlLocator.getApiBaseUrl(tokenInfo.getSource_sga());
        final String fileUrl = serviceUrlLocator.getFileServiceHost();

        log.info("HealthCheck resolved URLs:\n IAM: {}\n SGP: {}\n Base: {}\n File: {}",
                iamUrl, sgpUrl, baseUrl, fileUrl);

        // Order matters: if IAM is down, SGP, Genomic and File Service are never probed and print
        // nothing.
        return check("IAM", iamUrl + "/home")
                && check("SGP", sgpUrl + "/health")
                && check("Genomic", baseUrl + "/api/genomic/data/health")
                && check("File Service", fileUrl + "/health");
    }



    public boolean isBarApiHealthy() {
        TokenInfo tokenInfo = tokenProvider.getTokenInfo();


        final String uploadUrl = serviceUrlLocator.getUploadApiBaseUrl(tokenInfo.getSource_sga());
        final String barUrl = serviceUrlLocator.getBarApiBaseUrl(tokenInfo.getSource_sga());
        final String sgpUrl = tokenInfo.getUrl_sgp();

        log.info("HealthCheck resolved BAR URLs:\n Upload: {}\n BAR: {}\n SGP: {}\n IAM: {}",
                uploadUrl, barUrl, sgpUrl, iamUrl);

        // Check each service URL 
        return check("Upload API", uploadUrl + "/health")
                && check("BAR API", barUrl + "/health")
                && check("SGP", sgpUrl + "/health")
                && check("IAM", iamUrl + "/home");
    }

    private boolean check(String name, String url) {
        try {
            log.info("Checking {} at {}", name, url);
            HttpRequest<?> request = HttpRequest.GET(url);
            // Blocks the calling thread until the response arrives; anything the client throws,
            // including a failed connection, is handled by the catch below.
            HttpResponse<?> response = httpClient.toBlocking().exchange(request);
            // Only status 200 counts as healthy; any other status received here, such as 204, is
            // printed as down with its numeric code.
            boolean ok = response.getStatus() == HttpStatus.OK;
            console.info(name + ": " + (ok ? "up" : "down (" + response.getStatus().getCode() + ")"));
            if (ok) {
                log.info("{} is healthy", name);
            } else {
                log.warn("{} returned {}", name, response.getStatus());
            }
            return ok;
        } catch (Exception e) {
            // Any exception ends this probe as down and is not rethrown, so the caller's && chain
            // simply stops.
            log.error(" Health check failed for {}: {}", name, e.getMessage());
            console.info(name + ": down (" + e.getMessage() + ")");
            return false;
        }
    }
}
