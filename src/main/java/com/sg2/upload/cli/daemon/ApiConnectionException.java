package com.sg2.upload.cli.daemon;

/**
 * A service the upload needs did not answer as healthy.
 */
public class ApiConnectionException extends Exception {
    public ApiConnectionException(Exception cause) {
        // The cause must not be null. Its message becomes this exception's message.
        super(cause.getMessage(), cause);
    }
}
