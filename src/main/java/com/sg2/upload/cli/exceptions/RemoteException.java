package com.sg2.upload.cli.exceptions;

/**
 * An error reported to the remote side of a daemon session (the failure topic).
 */
public class RemoteException extends Exception {
    /**
     * Without a cause, getCause returns null.
     */
    public RemoteException(String message) {
        super(message);
    }

    public RemoteException(String message, Throwable cause) {
        super(message, cause);
    }
}
