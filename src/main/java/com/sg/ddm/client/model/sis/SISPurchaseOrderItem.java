package com.sg.ddm.client.model.sis;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One SIS number of a purchase order; only "created" items are still free to use.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SISPurchaseOrderItem {

    /**
     * Read by constant name, so the service must send one of these values.
     */
    public enum Status {
        created,
        used,
        cancelled
    }

    @JsonProperty("sisNumber")
    private String sisNumber;

    @JsonProperty("status")
    private Status status;

    /**
     * The number as sent, or null when the reply had none.
     */
    public String getSisNumber() {
        return sisNumber;
    }

    /**
     * Null when the reply had no status, so allow for it before comparing with created.
     */
    public Status getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "SISPurchaseOrderItem{sisNumber='" + sisNumber + "', status=" + status + '}';
    }
}
