/*
 * Status 401; SGExFactory passes the reply's title, and DdmLoginServicesImpl.login throws it
 * titled "Unauthorized" on a non-200 answer.
 */
package com.sg2.commons.lib.exceptions;

public class SGEx_Unauthorized extends SGEx {
    public SGEx_Unauthorized(String description) {
        super(description);
    }

    public SGEx_Unauthorized(String title, String description) {
        super(title, description);
    }

    @Override
    public int getStatus() {
        return 401;
    }
}
