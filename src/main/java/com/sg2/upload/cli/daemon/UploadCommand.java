package com.sg2.upload.cli.daemon;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.sg2.upload.api.lib.to.UploadBarTo;

/**
 * A request to upload a run, as the daemon receives it; init fills the run to upload and the
 * concurrency to use. An id of -1 is missing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UploadCommand {
    /**
     * -1 until the input sets it.
     */
    public long barId = -1L;
    public long clientId = -1L;
    /**
     * 0 when absent from the input. init fills it in.
     */
    public int md5Concurrency;
    public int uploadConcurrency;
    public boolean dataCorrectnessCheckEnabled;
    /**
     * Null means there is nothing to upload, and the daemon then skips execute.
     */
    public UploadBarTo barToUpload;
    public AuthenticationInformation authenticationInformation;

    public void setMd5Concurrency(int md5Concurrency) {
        this.md5Concurrency = md5Concurrency;
    }

    public void setUploadConcurrency(int uploadConcurrency) {
        this.uploadConcurrency = uploadConcurrency;
    }

    public void setBarToUpload(UploadBarTo barToUpload) {
        this.barToUpload = barToUpload;
    }

    /**
     * Unknown keys are ignored here too, since the shared mapper would fail on them otherwise.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AuthenticationInformation {
        public String userToken;
        public String refreshToken;
        public String authenticationStrategyUrl;
        public String macAddress;
        public String barApiUrl;
        public String uploadApiUrl;
    }
}
