package com.sg.uploader.daemon.server.messaging;

import java.io.IOException;

/**
 * The MD5 of a file to upload could not be computed; names the file.
 */
public class Md5ComputeFailedException extends IOException {
    /**
     * Kept apart from the message, so callers can read which file failed without parsing text.
     */
    private final String corruptedFileName;

    public Md5ComputeFailedException(String message, Exception cause, String corruptedFileName) {
        super(message, cause);
        this.corruptedFileName = corruptedFileName;
    }

    public String getCorruptedFileName() {
        return corruptedFileName;
    }
}
