/*
 * Immutable holder for one file to download: its id, a local file path and a content MD5 string.
 */
package com.sg2.upload.cli.gen2.download;

import java.io.File;
import java.util.Objects;

public class FileToDownload {
    private final Long fileId;
    private final File filePath;
    private final String contentMd5;

    /**
     * All three values are required, and any null argument throws NullPointerException at
     * construction.
     */
    public FileToDownload(Long fileId, File filePath, String contentMd5) {
        this.fileId = Objects.requireNonNull(fileId);
        this.filePath = Objects.requireNonNull(filePath);
        this.contentMd5 = Objects.requireNonNull(contentMd5);
    }

    public Long fileId() {
        return fileId;
    }

    public File filePath() {
        return filePath;
    }

    public String contentMd5() {
        return contentMd5;
    }
}
