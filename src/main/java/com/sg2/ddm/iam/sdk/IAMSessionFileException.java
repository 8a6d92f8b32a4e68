/*
 * Unchecked error for session files that cannot be read, parsed or written.
 */
package com.sg2.ddm.iam.sdk;

public class IAMSessionFileException extends RuntimeException {
    public IAMSessionFileException(String message) {
        super(message);
    }
}
