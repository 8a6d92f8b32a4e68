/*
 * A download failure is an UploadError, so handlers written for upload failures also catch it. Its
 * position is always FileUploadServiceClientImpl.PAUSED_POSITION_UNKNOWN.
 */
package com.sg2.upload.cli.gen2.download;

import com.sg2.upload.cli.gen2.upload.FileUploadServiceClientImpl;
import com.sg2.upload.cli.gen2.upload.UploadError;

/**
 * Unchecked failure of a file download; the position is unknown.
 */
public class DownloadError extends UploadError {
    public DownloadError(Long fileId, String message) {
        super(fileId, FileUploadServiceClientImpl.PAUSED_POSITION_UNKNOWN, message);
    }

    public DownloadError(Long fileId, String message, Exception cause) {
        super(fileId, FileUploadServiceClientImpl.PAUSED_POSITION_UNKNOWN, message, cause);
    }
}
