package com.sg2.bar.api.lib.to;

import java.util.List;

/**
 * One analysis of a run: its FASTQ pairs or, for Ion runs, its BAM files; the other list is null.
 */
public class BarAnalysisApiTo {

    public long id;
    /**
     * True when each fastqFiles lane carries both r1 and r2.
     */
    public boolean pairend;
    public List<BarAnalysisFastQFilesApiTo> fastqFiles;
    public List<BarAnalysisFilesApiTo> bamFiles;
}
