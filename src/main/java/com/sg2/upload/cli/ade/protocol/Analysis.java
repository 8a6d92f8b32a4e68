package com.sg2.upload.cli.ade.protocol;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * One analysis of an ADE request: its definition and the files it reads.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Analysis {

    /**
     * With NON_NULL, a null definition or files list is left out of the JSON rather than written
     * as null.
     */
    @JsonProperty("definition")
    private AnalysisDefinition definition;

    /**
     * Stored as given; a missing property stays null rather than becoming an empty list.
     */
    @JsonProperty("files")
    private List<FileDefinition> files;

    /**
     * No-arg constructor for Jackson, which fills the fields through the annotations.
     */
    public Analysis() {
    }

    public AnalysisDefinition getDefinition() { return definition; }
    public void setDefinition(AnalysisDefinition definition) { this.definition = definition; }

    public List<FileDefinition> getFiles() { return files; }
    public void setFiles(List<FileDefinition> files) { this.files = files; }
}
