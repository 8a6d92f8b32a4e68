package com.sg2.upload.cli.gen2.createrun.serialnumber;

/**
 * Status of a serial number box in the ERP records; only ACTIVE boxes can be used.
 */
public enum SerialNumberStatus {
    ACTIVE,
    INACTIVE,
    EXPIRED;

    /**
     * Matches the constant name ignoring case; a null or unknown status gives null.
     */
    public static SerialNumberStatus fromString(String status) {
        for (SerialNumberStatus value : values()) {
            // equalsIgnoreCase(null) is false, so a null status reaches the null return. "active"
            // gives ACTIVE.
            if (value.name().equalsIgnoreCase(status)) {
                return value;
            }
        }
        return null;
    }
}
