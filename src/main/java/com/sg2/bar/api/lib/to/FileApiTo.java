package com.sg2.bar.api.lib.to;

/**
 * Checksums and size of a file, sent to the Upload API before its upload (PUT files/setmd5).
 * controlKey is the MD5 of the file as stored, controlKeyPlain the MD5 of its content.
 */
public class FileApiTo {

    public long id;
    public long sgacltId;
    /**
     * Hex text of an MD5, such as MD5.asHex returns.
     */
    public String controlKey;
    public String controlKeyPlain;
    /**
     * A long, because an int overflows for files of 2 GiB and more.
     */
    public long fileSize;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }

    public void setSgacltId(long sgacltId) { this.sgacltId = sgacltId; }

    public void setControlKey(String controlKey) { this.controlKey = controlKey; }

    public void setControlKeyPlain(String controlKeyPlain) { this.controlKeyPlain = controlKeyPlain; }

    public void setFileSize(long fileSize) { this.fileSize = fileSize; }
}
