package com.sg2.upload.cli.gen2.domain;

/**
 * Whether a sample is a positive control (ref ending "-CP"), a negative control ("-CN") or not a
 * control.
 */
public enum ControlSample {
    POSITIVE,
    NEGATIVE,
    NOT;

    /**
     * The text sent as the sample's controlSample: the constant name.
     */
    public String getValue() {
        // Renaming a constant changes the value sent.
        return name();
    }
}
