package com.sg2.upload.cli.gen2.upload;

/**
 * Unchecked failure of a file transfer, with the file and the byte position it happened at (-1
 * when unknown).
 */
public class UploadError extends RuntimeException {
    /**
     * May be null; nothing here checks it.
     */
    public final Long fileId;
    /**
     * A primitive, so an unknown position has to be a sentinel value rather than null.
     */
    public final long position;

    public UploadError(Long fileId, long position, String message) {
        super(message);
        this.fileId = fileId;
        this.position = position;
    }

    public UploadError(Long fileId, long position, String message, Throwable cause) {
        super(message, cause);
        this.fileId = fileId;
        this.position = position;
    }
}
