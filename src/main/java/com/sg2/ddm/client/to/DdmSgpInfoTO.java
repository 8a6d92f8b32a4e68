package com.sg2.ddm.client.to;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The SGP address and user name of a client.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DdmSgpInfoTO {
    public String url;
    public String username;

    @Override
    public String toString() {
        // Both fields are printed as they are; a null field shows as "null".
        return "DdmSgpInfoTO{url=" + url + ", username=" + username + "}";
    }
}
