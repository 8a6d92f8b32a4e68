/*
 * Declares order creation and listing for a patient identified by an external reference string.
 */
package com.sg2.upload.cli.gen2.services;

import com.sg2.upload.cli.gen2.domain.OrderRecord;

import java.util.List;

public interface OrderService {
    OrderRecord addOrder(String patientRef, String orderId, String virtualPanelId, List<String> phenotypeIds,
                        String cascadeFilterId, boolean patientLock, List<String> diseaseIds, String orderType);
    List<OrderRecord> listOrders(String patientRef);
}
