/*
 * Status 403; reply titles are dropped, so the title is always 403's reason phrase.
 */
package com.sg2.commons.lib.exceptions;

public class SGEx_Forbidden extends SGEx {
    public SGEx_Forbidden(String description) {
        super(description);
    }

    @Override
    public int getStatus() {
        return 403;
    }
}
