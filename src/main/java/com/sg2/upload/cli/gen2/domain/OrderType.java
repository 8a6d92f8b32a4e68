package com.sg2.upload.cli.gen2.domain;

public enum OrderType {
    GEN1,
    GEN2;

    /**
     * Converts a string to an OrderType enum value.
     * If the string is null or empty, returns GEN1 as default.
     * Case-insensitive matching is supported.
     *
     * @param value The string value to convert
     * @return The corresponding OrderType, or GEN1 if the value is null or empty
     * @throws IllegalArgumentException if the value doesn't match any OrderType
     */
    public static OrderType fromString(String value) {
        // Blank or whitespace-only input falls back to GEN1 rather than failing.
        if (value == null || value.trim().isEmpty()) {
            return GEN1;
        }

        try {
            // Trimming and upper-casing make " gen2 " match GEN2.
            return OrderType.valueOf(value.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            // The message lists the constants by hand, so it must be kept in step when a constant
            // is added.
            throw new IllegalArgumentException(
                    "Invalid order type: '" + value + "'. Valid values are: GEN1, GEN2"
            );
        }
    }

    /**
     * Pinned to name() so the text form stays the exact constant name that fromString accepts
     * back.
     */
    @Override
    public String toString() {
        return this.name();
    }
}
