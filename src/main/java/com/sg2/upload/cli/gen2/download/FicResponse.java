package com.sg2.upload.cli.gen2.download;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Reply of the FIC v1 file lookup; only the encryption block is read. Without it (or on a failed
 * call) the file is downloaded as is.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FicResponse {

    /**
     * Null when the reply has no encryption block, so callers must check it before reading mode,
     * key or salt.
     */
    @JsonProperty("encryption")
    private Encryption encryption;

    public Encryption getEncryption() {
        return encryption;
    }

    /**
     * With mode "CLIENT_SIDE_WRAPPED", key and salt are aliases that SGP unwraps into the values
     * the file service needs to decrypt.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Encryption {

        /**
         * Any string is accepted; an unknown mode does not fail the parse.
         */
        @JsonProperty("mode")
        private String mode;

        @JsonProperty("key")
        private String key;

        @JsonProperty("salt")
        private String salt;

        public String getMode() { return mode; }

        public String getKey() { return key; }

        public String getSalt() { return salt; }
    }
}
