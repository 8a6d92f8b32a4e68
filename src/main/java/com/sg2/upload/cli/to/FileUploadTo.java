package com.sg2.upload.cli.to;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Reply of the Upload API init call for one file: where to resume (-1 when the file is already
 * complete), how to encrypt, and the blob container to write to.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FileUploadTo {

    /**
     * Byte offset of the next chunk to send; -1 means fully uploaded.
     */
    @JsonProperty("position")
    private long position;

    /**
     * AES key for the file; null means the file is sent unencrypted.
     */
    @JsonProperty("encKey")
    private String encKey;

    /**
     * IV the cipher continues from at position.
     */
    @JsonProperty("firstChunkIv")
    private String firstChunkIv;

    @JsonProperty("sgacltId")
    private long sgacltId;

    /**
     * Name of the blob the file is stored as.
     */
    @JsonProperty("fileServerRef")
    private String fileServerRef;

    /**
     * Shared access signature for the container; left out of toString with the key and IV.
     */
    @JsonProperty("blobContainerSAS")
    private String blobContainerSAS;

    /**
     * With containerName and fileServerRef this locates the blob to write.
     */
    @JsonProperty("endpoint")
    private String endpoint;

    @JsonProperty("containerName")
    private String containerName;

    /**
     * Check for -1 before using this as an offset.
     */
    public long getPosition() { return position; }

    public String getEncKey() { return encKey; }

    public String getFirstChunkIv() { return firstChunkIv; }

    public long getSgacltId() { return sgacltId; }

    public String getFileServerRef() { return fileServerRef; }

    public String getBlobContainerSAS() { return blobContainerSAS; }

    public String getEndpoint() { return endpoint; }

    public String getContainerName() { return containerName; }

    /**
     * Leaves out the key, the IV and the SAS token, since this is logged.
     */
    @Override
    public String toString() {
        // Whatever is added here ends up in the log, so no key, IV or token may go in.
        return "FileUploadTo{" +
                "position=" + position +
                ", sgacltId=" + sgacltId +
                ", fileServerRef='" + fileServerRef + '\'' +
                ", endpoint='" + endpoint + '\'' +
                ", containerName='" + containerName + '\'' +
                '}';
    }
}
