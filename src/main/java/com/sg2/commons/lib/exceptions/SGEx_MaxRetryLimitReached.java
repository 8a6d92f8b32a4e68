/*
 * Status 503 with a cause; it takes no title, so its title is 503's reason phrase.
 */
package com.sg2.commons.lib.exceptions;

public class SGEx_MaxRetryLimitReached extends SGEx {
    public SGEx_MaxRetryLimitReached(String description, Throwable cause) {
        super(description, cause);
    }

    @Override
    public int getStatus() {
        return 503;
    }
}
