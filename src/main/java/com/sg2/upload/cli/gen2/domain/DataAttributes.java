/*
 * Carries a file's checksum, read from the JSON key checksum, and its length.
 */
package com.sg2.upload.cli.gen2.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataAttributes {
    @JsonProperty("checksum")
    String checkSum;

    /**
     * A primitive, so it reads as 0 when the key is absent.
     */
    @JsonProperty("length")
    public long length;

    public DataAttributes() {
    }

    public DataAttributes(String checkSum, long length) {
        this.checkSum = checkSum;
        this.length = length;
    }

    public String getCheckSum() {
        return checkSum;
    }
}
