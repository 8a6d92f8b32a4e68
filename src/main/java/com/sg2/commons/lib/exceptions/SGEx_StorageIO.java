/*
 * Status 500 with a cause; it takes no title, so the title is 500's reason phrase.
 */
package com.sg2.commons.lib.exceptions;

public class SGEx_StorageIO extends SGEx {
    public SGEx_StorageIO(String description, Throwable cause) {
        super(description, cause);
    }

    @Override
    public int getStatus() {
        return 500;
    }
}
