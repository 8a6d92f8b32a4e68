/*
 * Checked exception holding a message and, optionally, the exception that caused it.
 */
package com.sg2.upload.cli.gen2.upload;

public class FicServiceException extends Exception {
    public FicServiceException(String message) {
        super(message);
    }

    public FicServiceException(String message, Exception e) {
        super(message, e);
    }
}
