/*
 * Lists the group kinds with the text value each maps to, and resolves a text value back to a
 * constant.
 */
package com.sg2.upload.cli.gen2.domain;

/**
 * enum constants reflecting GroupType used in cli_gen2.
 */
public enum GroupType {

    REPLICATE("REPLICATE"),
    FAMILY("FAMILY"),
    MYS("MYS"),
    MONITORING("MONITORING"),
    TUMOR_NORMAL("TUMOR_NORMAL"),
    TUMORNORMAL("TUMOR_NORMAL"), // same value as TUMOR_NORMAL, so fromValue resolves to TUMOR_NORMAL
    MULTILIBRARY("MULTI_LIBRARY"),
    MODULAR("MODULAR"),
    NONE("NONE");

    private final String value;

    GroupType(final String s) {
        this.value = s;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Scans in declaration order and ignores case, so tumor_normal gives TUMOR_NORMAL. Both
     * multilibrary and null throw, since that constant's value is MULTI_LIBRARY.
     */
    public static GroupType fromValue(String value) {
        for (final GroupType groupType : GroupType.values()) {
            if (groupType.getValue().equalsIgnoreCase(value)) {
                return groupType;
            }
        }
        throw new IllegalArgumentException("Invalid GroupType value: " + value);
    }
}
