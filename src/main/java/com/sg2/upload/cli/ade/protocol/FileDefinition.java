package com.sg2.upload.cli.ade.protocol;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Represents the file definition block for a single file as part of the ADE protocol payload.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class FileDefinition {

    /**
     * With NON_NULL inclusion, an unset definition is left out of the output rather than written
     * as null.
     */
    @JsonProperty("definition")
    private FileInfo definition;

    public FileDefinition() {
    }

    public FileInfo getDefinition() { return definition; }
    public void setDefinition(FileInfo definition) { this.definition = definition; }
}
