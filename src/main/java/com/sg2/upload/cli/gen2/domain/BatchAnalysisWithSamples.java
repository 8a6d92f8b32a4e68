package com.sg2.upload.cli.gen2.domain;

import java.util.List;

/**
 * Content of the local upload file of a platform run: {"batchAnalysis": {...}, "samples": [...]}.
 * It is read back with a mapper that fails on unknown properties, so it has no getter beyond
 * these two.
 */
public class BatchAnalysisWithSamples {

    /**
     * Every getter/setter pair is a JSON property. An extra getter would add a property the strict
     * reader rejects.
     */
    private BatchAnalysis batchAnalysis;
    private List<Sample> samples;

    public BatchAnalysis getBatchAnalysis() { return batchAnalysis; }
    public void setBatchAnalysis(BatchAnalysis batchAnalysis) { this.batchAnalysis = batchAnalysis; }

    public List<Sample> getSamples() { return samples; }
    public void setSamples(List<Sample> samples) { this.samples = samples; }
}
