package com.sg2.upload.cli.gen2.createrun.serialnumber;

import java.util.Map;
import java.util.Set;

/**
 * Checks serial numbers against the ERP records held by DDM SVC.
 */
public interface SerialNumberErpValidator {

    /**
     * The key tells whether every serial number is valid; the value explains the result.
     */
    Map.Entry<Boolean, String> validateSerialNumber(Set<String> serialNumbers, String jwtToken, String macAddress);
}
