package com.sg2.upload.cli.to;

import com.sg2.upload.cli.services.UploadService;

/**
 * Outcome of one legacy file upload: the callable that ran it and a status label.
 */
public class FileUploadResponse {

    /**
     * Kept so the caller can tell which file this status belongs to.
     */
    public final UploadService.FileUploadCallable callable;
    public final String status;

    public FileUploadResponse(UploadService.FileUploadCallable callable, String status) {
        this.callable = callable;
        this.status = status;
    }
}
