/*
 * Status 400; SGExFactory passes the reply's title, and without one the title is 400's reason
 * phrase.
 */
package com.sg2.commons.lib.exceptions;

public class SGEx_BadRequest extends SGEx {
    public SGEx_BadRequest(String description) {
        super(description);
    }

    public SGEx_BadRequest(String title, String description) {
        super(title, description);
    }

    @Override
    public int getStatus() {
        return 400;
    }
}
