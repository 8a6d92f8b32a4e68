/*
 * Status 422; SGExFactory builds it from a 422 reply without the reply's title, so the title is
 * 422's reason phrase.
 */
package com.sg2.commons.lib.exceptions;

public class SGEx_UnprocessableRequest extends SGEx {
    public SGEx_UnprocessableRequest(String description) {
        super(description);
    }

    public SGEx_UnprocessableRequest(String description, Throwable cause) {
        super(description, cause);
    }

    @Override
    public int getStatus() {
        return 422;
    }
}
