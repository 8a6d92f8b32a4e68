package com.sg2.upload.cli.gen2.upload;

/**
 * Whether the local file matches its registered MD5, and the MD5 to send with the upload.
 */
public class Md5CheckResult {
    private final boolean md5Matched;
    private final String md5;

    /**
     * Both values are stored as given; nothing here checks that they agree.
     */
    public Md5CheckResult(boolean md5Matched, String md5) {
        this.md5Matched = md5Matched;
        this.md5 = md5;
    }

    public boolean isMd5Matched() {
        return md5Matched;
    }

    public String md5() {
        return md5;
    }
}
