package com.sg.uploader.daemon.server.messaging;

import java.io.IOException;

/**
 * The MD5 of a file could not be sent to the upload service.
 */
public class Md5UpdateFailedException extends IOException {
    /**
     * It is an IOException, so it passes through methods that declare only IOException.
     */
    public Md5UpdateFailedException(String message, Exception cause) {
        super(message, cause);
    }
}
