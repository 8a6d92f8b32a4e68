package com.sg2.ddm.client.to.svc;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A role of an account.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Role {
    /**
     * A missing code stays null.
     */
    public String code;
}
