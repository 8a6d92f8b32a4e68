/*
 * Immutable link between a file and an entity, naming the entity type, the entity id and an ioType
 * string.
 */
package com.sg2.upload.cli.gen2.domain;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** json file association information
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FileAssociation {
    private final EntityType entityType;
    private final long entityId;
    private final String ioType;

    /**
     * Jackson builds the object through this constructor because there are no setters. entityType
     * is matched against EntityType constant names, so an alias such as ACCOUNT keeps its own
     * name.
     */
    @JsonCreator
    public FileAssociation(@JsonProperty("entityType") final EntityType entityType,
                           @JsonProperty("entityId") final long entityId,
                           @JsonProperty("ioType") final String ioType) {
        this.entityType = entityType;
        this.entityId = entityId;
        this.ioType = ioType;
    }

    public EntityType getEntityType() {
        return entityType;
    }

    public long getEntityId() {
        return entityId;
    }

    public String getIoType() {
        return ioType;
    }

    @Override
    public String toString() {
        return "FileAssociation{" +
                "entityType='" + entityType + '\'' +
                ", entityId=" + entityId +
                ", ioType='" + ioType + '\'' +
                '}';
    }
}
