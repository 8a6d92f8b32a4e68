package com.sg2.ddm.client.to;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The login token SGP hands out on its login page.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DdmSgpSessionTO {
    /**
     * Read from the JSON key lsgp; other keys in the reply are ignored.
     */
    public String lsgp;
}
