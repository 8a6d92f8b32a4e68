/*
 * An immutable view of one file record, bound from a JSON array through an annotated constructor
 * instead of setters. fromJsonList reads the whole array in one call. createdAt goes through
 * OffsetDateTimeDeserializer, so a seconds-dot-fraction timestamp becomes a UTC OffsetDateTime.
 * FileAttributes and the associations are kept as bound.
 */
package com.sg2.upload.cli.gen2.domain;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.time.OffsetDateTime;
import java.util.List;

/**
 * Keys not named in the constructor are dropped, so extra fields in the response do not break
 * parsing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class PlatformFileAttributes {
    private final long id;
    private final FileAttributes fileAttributes;
    private final OffsetDateTime createdAt;
    private final List<FileAssociation> fileAssociations;
    private final boolean downloadable;
    private final boolean hasWrappedEncryption;

    /**
     * With the mapper's defaults, a key absent from the JSON gives 0 for id, false for the two
     * flags and null for the object-typed values.
     */
    @JsonCreator
    public PlatformFileAttributes(
            @JsonProperty("id") long id,
            @JsonProperty("fileAttributes") FileAttributes fileAttributes,
            @JsonProperty("createdAt")
            @JsonDeserialize(using = OffsetDateTimeDeserializer.class)
            OffsetDateTime createdAt,
            @JsonProperty("fileAssociations") List<FileAssociation> fileAssociations,
            @JsonProperty("downloadable") boolean downloadable,
            @JsonProperty("hasWrappedEncryption") boolean hasWrappedEncryption) {
        this.id = id;
        this.fileAttributes = fileAttributes;
        this.createdAt = createdAt;
        // The list is stored as received, with no copy, so getFileAssociations hands back that
        // same list.
        this.fileAssociations = fileAssociations;
        this.downloadable = downloadable;
        this.hasWrappedEncryption = hasWrappedEncryption;
    }

    public long getId() { return id; }
    public FileAttributes getFileAttributes() { return fileAttributes; }
    public OffsetDateTime getCreatedAt() { return createdAt; }
    public List<FileAssociation> getFileAssociations() { return fileAssociations; }
    public boolean isDownloadable() { return downloadable; }
    public boolean isHasWrappedEncryption() { return hasWrappedEncryption; }

    /**
     * Each call makes a new mapper. Any failure, from bad syntax to a timestamp the deserializer
     * rejects, is rethrown unchecked with its cause kept, so callers need no throws clause.
     */
    public static List<PlatformFileAttributes> fromJsonList(String json) {
        try {
            return new ObjectMapper().readValue(
                    json,
                    new TypeReference<List<PlatformFileAttributes>>() {}
            );
        } catch (Exception e) {
            throw new RuntimeException("Failed to parse JSON", e);
        }
    }

    @Override
    public String toString() {
        return "PlatformFileAttributes{" +
                "id=" + id +
                ", fileAttributes=" + fileAttributes +
                ", createdAt=" + createdAt +
                ", fileAssociations=" + fileAssociations +
                ", hasWrappedEncryption=" + hasWrappedEncryption +
                '}';
    }
}
