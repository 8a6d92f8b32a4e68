package com.sg2.ddm.client.services;

import java.util.Map;
import java.util.Set;

/**
 * Calls to DDM's SVC service.
 */
public interface DdmSvcServices {
    /**
     * True with the statuses as JSON when DDM answered, false with the reason otherwise.
     */
    Map.Entry<Boolean, String> fetchSerialNumberStatuses(Set<String> serialNumbers, String jwt, String macAddress);
}
