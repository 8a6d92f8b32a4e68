package com.sg2.bar.api.lib.to;

/**
 * One lane of a new analysis: local paths and sizes in bytes; r2 is only set when paired-end.
 */
public class NewBarAnalysisFilesApiTo {

    public String r1;
    public String r2;
    public long r1_size;
    /**
     * Stays 0 for single-end lanes, because r2 is then unset.
     */
    public long r2_size;
}
