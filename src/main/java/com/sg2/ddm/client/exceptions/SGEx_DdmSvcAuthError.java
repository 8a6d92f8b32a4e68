package com.sg2.ddm.client.exceptions;

import com.sg2.commons.lib.exceptions.SGEx;

/**
 * A DDM service refused the credentials or could not be reached for them.
 */
public class SGEx_DdmSvcAuthError extends SGEx {
    /**
     * Status 401 like SGEx_Unauthorized, but used when DDM cannot be reached or gives no token.
     */
    public SGEx_DdmSvcAuthError(String description) {
        super(description);
    }

    @Override
    public int getStatus() {
        return 401;
    }
}
