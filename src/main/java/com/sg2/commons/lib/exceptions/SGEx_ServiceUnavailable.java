/*
 * Status 503 with a cause; it takes no title, so the title is 503's reason phrase.
 */
package com.sg2.commons.lib.exceptions;

public class SGEx_ServiceUnavailable extends SGEx {
    public SGEx_ServiceUnavailable(String description, Throwable cause) {
        super(description, cause);
    }

    @Override
    public int getStatus() {
        return 503;
    }
}
