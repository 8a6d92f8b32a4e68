package com.sg2.upload.cli.gen2.upload;

/**
 * Base URL of the platform file service, the one the upload and download paths are appended to.
 */
public final class FileServiceUrl {
    private FileServiceUrl() {
    }

    /**
     * The configured file service host (stored at sign-in), without trailing slashes.
     *
     * @param sourceSga region of the account, named in the error
     * @throws FileServiceUrlException when no http(s) URL is configured, e.g. data stored by a
     *                                 sign-in that did not set it
     */
    public static String buildPlatformUrl(String configuredUrl, String sourceSga) throws FileServiceUrlException {
        if (configuredUrl == null || !configuredUrl.matches("^https?://.+")) {
            throw new FileServiceUrlException("No file service URL configured for source '" + sourceSga
                    + "' (found: " + configuredUrl + "). Please log in again.");
        }
        return configuredUrl.replaceAll("/+$", "");
    }
}
