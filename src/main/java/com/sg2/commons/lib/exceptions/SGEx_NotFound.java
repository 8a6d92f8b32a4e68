/*
 * Status 404; SGExFactory passes the reply's title, while the cause constructor leaves the title
 * to 404's reason phrase.
 */
package com.sg2.commons.lib.exceptions;

public class SGEx_NotFound extends SGEx {
    public SGEx_NotFound(String description, Throwable cause) {
        super(description, cause);
    }

    public SGEx_NotFound(String title, String description) {
        super(title, description);
    }

    @Override
    public int getStatus() {
        return 404;
    }
}
