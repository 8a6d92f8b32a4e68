/*
 * Names a file and links it to its checksum and length data.
 */
package com.sg2.upload.cli.gen2.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class FileAttributes {

    @JsonProperty("name")
    String name;

    @JsonProperty("dataAttributes")
    DataAttributes dataAttributes;

    public FileAttributes() {
    }

    public FileAttributes(String name, DataAttributes dataAttributes) {
        // Only this constructor enforces a non-null name; Jackson uses the no-argument one, so a
        // parsed object can still have a null name.
        this.name = Objects.requireNonNull(name);
        this.dataAttributes = dataAttributes;
    }

    public String getName() {
        return name;
    }

    public DataAttributes getDataAttributes() {
        return dataAttributes;
    }

}
