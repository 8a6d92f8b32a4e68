package com.sg2.upload.cli.gen2.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.List;

/**
 * A patient order of the PMI service. Two fields carry other JSON names: hpoPhenotypeIds
 * (phenotypeIds) and cascadeRulesSetTemplateId (cascadeFilterId).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrderRecord {


    /**
     * Boxed ids stay null when the query does not select them, and NON_NULL then leaves them out
     * of written JSON.
     */
    @JsonProperty("id")
    public Long id;
    @JsonProperty("orderId")
    public String orderId;
    /**
     * The PMI patient id.
     */
    @JsonProperty("patientId")
    public Long patientId;
    /**
     * Timestamps are kept as the strings the service sends; nothing here parses them.
     */
    @JsonProperty("createdAt")
    public String createdAt;
    @JsonProperty("updatedAt")
    public String updatedAt;
    @JsonProperty("virtualPanelId")
    public Long virtualPanelId;
    @JsonProperty("hpoPhenotypeIds")
    public List<String> phenotypeIds;
    @JsonProperty("cascadeRulesSetTemplateId")
    public Long cascadeFilterId;
    /**
     * Primitive, so a missing or null value reads as false.
     */
    @JsonProperty("patientLock")
    public boolean patientLock;
    @JsonProperty("diseaseIds")
    public List<String> diseaseIds;
    /**
     * "GEN1" or "GEN2".
     */
    @JsonProperty("orderType")
    public String orderType;

    /**
     * Reads data.addPatientOrder.order; an absent key throws.
     */
    public static OrderRecord parseOrderFromAddPatientOrderJson(String json) throws JsonProcessingException {
        // Only the order object under addPatientOrder is mapped to this class.
        return GraphqlData.one(json, OrderRecord.class, "addPatientOrder", "order");
    }

    /**
     * Reads the list under data.findPatientOrders.orders; an absent key throws.
     */
    public static List<OrderRecord> parseOrdersFromFindPatientOrdersJson(String json) throws JsonProcessingException {
        // An empty orders array gives an empty list.
        return GraphqlData.list(json, OrderRecord.class, "findPatientOrders", "orders");
    }
}
