package com.sg2.upload.cli.to;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A file of a Core run as listed by the BAR API, downloaded into a folder named after its patient
 * when it has one. Equal by id, as it is collected in a Set.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FileMeta {

    @JsonProperty("id")
    private long id;

    @JsonProperty("name")
    private String name;

    /**
     * Patient label; null for files of the run itself.
     */
    @JsonProperty("patient")
    private String patient;

    public long getId() { return id; }

    public String getName() { return name; }

    public String getPatient() { return patient; }

    @Override
    public boolean equals(Object o) {
        // Only the id counts, so two listings of one file with a different name or patient
        // collapse to one Set entry.
        return o instanceof FileMeta && ((FileMeta) o).id == id;
    }

    @Override
    public int hashCode() {
        // Hashed on id alone, to agree with equals.
        return Long.hashCode(id);
    }
}
