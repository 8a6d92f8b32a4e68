package com.sg2.upload.cli.gen2.upload;

/**
 * Outcome of an upload step. fromPosition is where this run of the program started sending the
 * file, pausedPosition where the last chunk sent started.
 */
public class UploadResult {
    public final Long fileId;
    public final String fileName;
    public final long fileSize;
    public final long fromPosition;
    public final long pausedPosition;
    public final boolean fullyUploaded;

    public UploadResult(Long fileId, String fileName, long fileSize, long fromPosition, long pausedPosition, boolean fullyUploaded) {
        this.fileId = fileId;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.fromPosition = fromPosition;
        this.pausedPosition = pausedPosition;
        this.fullyUploaded = fullyUploaded;
    }

    /**
     * Bytes sent by this run of the program, for a file it finished.
     */
    public long getTotalBytes() {
        // Example: a 100-byte file resumed at 40 gives 60. A file that was already fully uploaded
        // has fromPosition equal to fileSize, so it gives 0.
        return fileSize - fromPosition;
    }
}
