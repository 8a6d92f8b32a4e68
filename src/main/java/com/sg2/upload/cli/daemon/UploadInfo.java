package com.sg2.upload.cli.daemon;

/**
 * Progress of an upload, from 0 to 1, with a message.
 */
public class UploadInfo {
    /**
     * A fraction, e.g. 0.25 for a quarter done, not a percent. The constructor does not check the
     * range.
     */
    public final float progress;
    public final String message;

    public UploadInfo(float progress, String message) {
        this.progress = progress;
        this.message = message;
    }

    @Override
    public String toString() {
        return "UploadInfo{progress=" + progress + ", message=" + message + "}";
    }
}
