package com.sg2.upload.cli.gen2.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A file of a sample (the files selection of Sample.QUERY_PARAMETERS). It is also stored in the
 * local upload file and read back strictly, so it has public fields only.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class FileEntry {

    @JsonProperty("id")
    public Long id;
    @JsonProperty("filename")
    public String filename;
    /**
     * Path of the file on the machine that created the run; the upload reads it from there.
     */
    @JsonProperty("userLocalPath")
    public String userLocalPath;
    /**
     * Boxed, so an unknown length stays null rather than 0.
     */
    @JsonProperty("contentLength")
    public Long contentLength;
    @JsonProperty("status")
    public String status;
    /**
     * Boxed: null when the reply leaves it out, distinct from false.
     */
    @JsonProperty("downloadable")
    public Boolean downloadable;
    @JsonProperty("contentMd5")
    public String contentMd5;

    /**
     * Includes userLocalPath, so logging an entry shows a local file path.
     */
    @Override
    public String toString() {
        return "FileEntry{" +
                "id=" + id +
                ", filename='" + filename + '\'' +
                ", userLocalPath='" + userLocalPath + '\'' +
                ", contentLength=" + contentLength +
                ", status='" + status + '\'' +
                ", downloadable=" + downloadable +
                ", contentMd5='" + contentMd5 + '\'' +
                '}';
    }
}
