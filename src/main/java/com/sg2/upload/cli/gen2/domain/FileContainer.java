/*
 * Describes one stored file: its identity, storage location, size and checksums, encryption flags,
 * download permissions and whether it is an input or an output. Responses may fill only the fields
 * their query selected, so any boxed field can be null. Unknown keys are ignored, and nulls are
 * left out on output.
 */
package com.sg2.upload.cli.gen2.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class FileContainer {
    @JsonProperty("id")
    public Long id;

    @JsonProperty("clientId")
    public Long clientId;

    @JsonProperty("filename")
    public String filename;

    @JsonProperty("status")
    public String status;

    @JsonProperty("location")
    public String location;

    @JsonProperty("activeStorageUrl")
    public String activeStorageUrl;

    @JsonProperty("userLocalPath")
    public String userLocalPath;

    /**
     * Boxed rather than primitive, so an absent length stays null instead of reading as 0.
     */
    @JsonProperty("contentLength")
    public Long contentLength;
    
    @JsonProperty("contentMd5")
    public String contentMd5;

    @JsonProperty("encryption")
    public String encryption;
    
    @JsonProperty("hasWrappedEncryption")
    public Boolean hasWrappedEncryption;

    @JsonProperty("altMd5")
    public String altMd5;


    @JsonProperty("userRef")
    public String userRef;

    @JsonProperty("userComment")
    public String userComment;

    @JsonProperty("downloadable")
    public Boolean downloadable;

    @JsonProperty("ivddDownloadable")
    public Boolean ivddDownloadable;

    @JsonProperty("decompressionMode")
    public String decompressionMode;

    @JsonProperty("createdAt")
    public String createdAt;

    /**
     * Read from the IOType constant names INPUT or OUTPUT.
     */
    @JsonProperty("ioType")
    public IOType ioType;

    public FileContainer() {
    }

    /**
     * Copies each field one by one. All of them are immutable values, so the copy shares no
     * mutable state, but any new field must be added here too or copies will lose it.
     */
    public FileContainer(FileContainer fileContainer) {
        this.id = fileContainer.id;
        this.clientId = fileContainer.clientId;
        this.filename = fileContainer.filename;
        this.status = fileContainer.status;
        this.location = fileContainer.location;
        this.activeStorageUrl = fileContainer.activeStorageUrl;
        this.userLocalPath = fileContainer.userLocalPath;
        this.contentLength = fileContainer.contentLength;
        this.contentMd5 = fileContainer.contentMd5;
        this.encryption = fileContainer.encryption;
        this.hasWrappedEncryption = fileContainer.hasWrappedEncryption;
        this.altMd5 = fileContainer.altMd5;
        this.userRef = fileContainer.userRef;
        this.userComment = fileContainer.userComment;
        this.downloadable = fileContainer.downloadable;
        this.ivddDownloadable = fileContainer.ivddDownloadable;
        this.decompressionMode = fileContainer.decompressionMode;
        this.createdAt = fileContainer.createdAt;
        this.ioType = fileContainer.ioType;
    }

    public Boolean getDownloadable() {
        return downloadable;
    }

    /**
     * Returns filename; there is no separate name field.
     */
    public String getName() {
        return filename;
    }

    public String getContentMd5() {
        return contentMd5;
    }

    public IOType getIoType() {
        return ioType;
    }

    /**
     * The only setter, so ioType can be reassigned on an existing container, for example after a
     * copy.
     */
    public void setIoType(IOType ioType) {
        this.ioType = ioType;
    }
}
