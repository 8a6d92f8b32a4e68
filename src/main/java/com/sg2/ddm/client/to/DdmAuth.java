package com.sg2.ddm.client.to;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A DDM sign-in: the session cookie and the signed-in user.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DdmAuth {
    public String cookie;
    /**
     * The JSON name matches the field name, so the reply key must be user_id.
     */
    public long user_id;
}
