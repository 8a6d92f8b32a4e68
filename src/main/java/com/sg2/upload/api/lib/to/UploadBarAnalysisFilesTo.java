package com.sg2.upload.api.lib.to;

/**
 * One lane of an analysis to upload: the local paths of the reads, their file ids (fic) and the
 * per-file tokens the Upload API expects as X-Auth-Token.
 */
public class UploadBarAnalysisFilesTo {

    public String r1;
    /**
     * Used when the analysis has pairend set; the r1 fields belong to every entry.
     */
    public String r2;
    public long r1_ficid;
    public long r2_ficid;
    public String r1_authkey;
    public String r2_authkey;
}
