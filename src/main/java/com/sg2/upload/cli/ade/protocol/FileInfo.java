/*
 * Carries the name of one file in ADE JSON. A null name is left out when written, and unknown
 * properties are ignored when read.
 */
package com.sg2.upload.cli.ade.protocol;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A file of an analysis, named by its local path.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class FileInfo {

    @JsonProperty("name")
    private String name;

    public FileInfo() {
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
