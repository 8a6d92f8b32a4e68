package com.sg2.upload.cli.ade.protocol;

import com.sg2.upload.cli.gen2.domain.BatchAnalysis;
import com.sg2.upload.cli.gen2.domain.NgsRun;

/**
 * Holds optional batch-related context for an analysis operation.
 *
 * <p>This may contain metadata about the overall batch job
 * that the specific runs or analyses are part of.
 */
public class BatchContext {

    /**
     * Both values are taken as given and may be null; this holder does no checks.
     */
    private final NgsRun run;
    private final BatchAnalysis batchAnalysis;

    public BatchContext(NgsRun run, BatchAnalysis batchAnalysis) {

        this.run = run;
        this.batchAnalysis = batchAnalysis;

    }

    public NgsRun getRun() {
        return run;
    }

    public BatchAnalysis getBatchAnalysis() {
        return batchAnalysis;
    }

}
