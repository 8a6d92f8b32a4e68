/*
 * Status 500 and the fallback of SGExFactory: a reply that is not a JSON object, or whose status
 * is missing or unmatched, becomes this, keeping the reply's title if given.
 */
package com.sg2.commons.lib.exceptions;

public class SGEx_InternalError extends SGEx {
    public SGEx_InternalError(String description) {
        super(description);
    }

    public SGEx_InternalError(String description, Throwable cause) {
        super(description, cause);
    }

    public SGEx_InternalError(String title, String description) {
        super(title, description);
    }

    public SGEx_InternalError(String title, String description, Throwable cause) {
        super(title, description, cause);
    }

    @Override
    public int getStatus() {
        return 500;
    }
}
