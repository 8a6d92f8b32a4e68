/*
 * Status 409; built without a title, so its title is 409's reason phrase.
 */
package com.sg2.commons.lib.exceptions;

public class SGEx_Conflict extends SGEx {
    public SGEx_Conflict(String description) {
        super(description);
    }

    @Override
    public int getStatus() {
        return 409;
    }
}
