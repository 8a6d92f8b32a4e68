package com.sg2.upload.cli.gen2.upload;

/**
 * The file service URL cannot be worked out from the configuration.
 */
public class FileServiceUrlException extends Exception {
    /**
     * Checked, so callers have to handle a missing URL explicitly.
     */
    public FileServiceUrlException(String message) {
        super(message);
    }
}
