package com.sg.ddm.client.model.sis;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A purchase order of sample-identification (SIS) numbers of a sequencing partner, as listed by
 * DDM SVC.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SISPurchaseOrder {

    /**
     * Read by constant name, so the service must send one of these values.
     */
    public enum Status {
        created,
        inprogress,
        completed,
        cancelled
    }

    /**
     * JSON names match the field names; other properties in the reply are ignored.
     */
    @JsonProperty("purchaseOrderNumber")
    private String purchaseOrderNumber;

    @JsonProperty("status")
    private Status status;

    @JsonProperty("purchaseOrderItems")
    private List<SISPurchaseOrderItem> purchaseOrderItems;

    /**
     * Returns the list itself, not a copy. It is null when the reply had no purchaseOrderItems.
     */
    public List<SISPurchaseOrderItem> getPurchaseOrderItems() {
        return purchaseOrderItems;
    }

    @Override
    public String toString() {
        // Lists every item through its own toString, so the text grows with the order size.
        return "SISPurchaseOrder{" +
                "purchaseOrderNumber='" + purchaseOrderNumber + '\'' +
                ", status=" + status +
                ", purchaseOrderItems=" + purchaseOrderItems +
                '}';
    }
}
