/*
 * An immutable value: the file id, and whether the whole file arrived, both set once in the
 * constructor.
 */
package com.sg2.upload.cli.gen2.download;

/**
 * Outcome of a platform file download.
 */
public class DownloadResult {

    public final Long fileId;
    public final boolean fullyDownloaded;

    public DownloadResult(Long fileId, boolean fullyDownloaded) {
        this.fileId = fileId;
        this.fullyDownloaded = fullyDownloaded;
    }
}
