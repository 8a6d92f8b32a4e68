package com.sg2.upload.cli.gen2.createrun.serialnumber;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One box registered under a serial number in the DDM SVC reply
 * {"<serial>": [{"status": "ACTIVE", ...}]}; only the status is read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SerialNumberBox {

    /**
     * Raw text, null when the key is absent.
     */
    @JsonProperty("status")
    private String status;

    public String getStatus() {
        return status;
    }
}
