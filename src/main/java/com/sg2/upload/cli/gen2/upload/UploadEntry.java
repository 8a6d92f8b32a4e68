package com.sg2.upload.cli.gen2.upload;

/**
 * One file of a bulk upload. The local file is always checked against the MD5 registered at run
 * creation before it is sent.
 */
public class UploadEntry {
    private final FileToUpload fileToUpload;
    private final boolean md5Check;

    public UploadEntry(FileToUpload fileToUpload) {
        this.fileToUpload = fileToUpload;
        // Always true, since no constructor lets a caller skip the check.
        this.md5Check = true;
    }

    public FileToUpload fileToUpload() {
        return fileToUpload;
    }

    public boolean md5Check() {
        return md5Check;
    }
}
