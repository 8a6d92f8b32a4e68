package com.sg2.upload.cli.tools;

import io.micronaut.context.annotation.Value;

import java.util.Locale;

import javax.inject.Singleton;

/**
 * The addresses of the platform's services, from configuration. Regional addresses hold a
 * "{region}" placeholder that is replaced by the client's SGA region code in lower case.
 */
@Singleton
public class ServiceUrlLocator {
    @Value("${sg2-services.bar-api-base-url}")
    String barApiBaseUrl;

    @Value("${sg2-services.upload-api-base-url}")
    String uploadApiBaseUrl;

    @Value("${sg2-services.api-base-url}")
    String apiBaseUrl;

    @Value("${sg2-services.file-service-host}")
    String fileServiceHost;

    @Value("${sg2-services.default-url}")
    String defaultUrl;

    /**
     * Ends in "api/bar".
     */
    public String getBarApiBaseUrl(String source) {
        return regional(barApiBaseUrl, source);
    }

    public String getUploadApiBaseUrl(String source) {
        return regional(uploadApiBaseUrl, source);
    }

    public String getApiBaseUrl(String source) {
        return regional(apiBaseUrl, source);
    }

    /**
     * Not regional; returned as configured.
     */
    public String getFileServiceHost() {
        return fileServiceHost;
    }

    public String getDefaultUrl() {
        return defaultUrl;
    }

    private static String regional(String url, String source) {
        // A null source becomes "null" through String.valueOf; Locale.ROOT keeps lower-casing the
        // same in every default locale, e.g. "FR" gives "fr".
        return url.replace("{region}", String.valueOf(source).toLowerCase(Locale.ROOT));
    }
}
