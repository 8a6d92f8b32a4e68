package com.sg2.bar.api.lib.to;

/**
 * One FASTQ lane of an analysis; r2 is null for single-end data.
 */
public class BarAnalysisFastQFilesApiTo {

    public BarAnalysisFilesApiTo r1;
    /**
     * Read it only when the analysis is pairend; otherwise it is null.
     */
    public BarAnalysisFilesApiTo r2;
}
