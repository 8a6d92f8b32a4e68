package com.sg2.upload.cli.gen2.upload;

import java.io.File;
import java.net.URL;

/**
 * A file of a run to send to the file service, as registered at run creation. Only the MD5 can
 * change: it is replaced by the one computed before the upload.
 */
public class FileToUpload {
    private final Long fileId;
    private final Long userId;
    private final Long clientId;
    private final File filePath;
    /**
     * Boxed, so an unregistered length can be null; see fileLength.
     */
    private final Long contentLength;
    private final URL fileUrl;
    private String fileMD5;

    public FileToUpload(Long fileId, Long userId, Long clientId, File filePath, Long contentLength, String contentMd5, URL fileUrl) {
        this.fileId = fileId;
        this.userId = userId;
        this.clientId = clientId;
        this.filePath = filePath;
        this.contentLength = contentLength;
        // Holds the registered MD5 until it is replaced.
        this.fileMD5 = contentMd5;
        this.fileUrl = fileUrl;
    }

    public Long fileId() {
        return fileId;
    }

    public File filePath() {
        return filePath;
    }

    /**
     * The registered length, or the length of the local file when none was registered.
     */
    public long fileLength() {
        // A null registered length falls back to File.length, which is 0 for a missing file.
        return contentLength != null ? contentLength : filePath.length();
    }

    public String fileMD5() {
        return fileMD5;
    }

    public void setFileMD5(String fileMD5) {
        this.fileMD5 = fileMD5;
    }

    @Override
    public String toString() {
        // Leaves out the MD5.
        return "FileToUpload{fileId=" + fileId + ", userId=" + userId + ", clientId=" + clientId
                + ", filePath=" + filePath + ", contentLength=" + contentLength + ", fileUrl=" + fileUrl + "}";
    }
}
