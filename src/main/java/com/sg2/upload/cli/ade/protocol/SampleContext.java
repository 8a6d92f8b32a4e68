/*
 * Carries the per-sample results of an upload step: sample, patient and legacy-analysis lists plus
 * maps from sample id to pipeline id, serial number and analysis result. These match the
 * collections that AdeRequest accumulates. Every field is final and set once in the constructor,
 * and every getter returns the stored reference unchanged. Changes made through the original
 * collections therefore stay visible here.
 */
package com.sg2.upload.cli.ade.protocol;

import com.sg2.upload.cli.gen2.domain.BarLegacyAnalysis;
import com.sg2.upload.cli.gen2.domain.Sample;

import java.util.List;
import java.util.Map;

/**
 * Holds contextual information derived from the upload step,
 * relevant for constructing the ADE request payload.
 */
public class SampleContext {
    private final List<Sample> samples;
    private final List<com.sg2.upload.cli.gen2.domain.Patient> patients;
    private final List<BarLegacyAnalysis> analyses;
    private final Map<Long, Long> sampleIdToPipelineId;
    private final Map<Long, String> sampleIdToSerialNumber;

    private final Map<Long, com.sg2.upload.cli.gen2.domain.Analysis> sampleIdToAnalysisResult;

    /**
     * Stores each argument as given, with no null checks or copying. A null argument makes the
     * matching getter return null.
     */
    public SampleContext(List<Sample> samples, List<com.sg2.upload.cli.gen2.domain.Patient> patients, List<BarLegacyAnalysis> analyses,
                         Map<Long, Long> sampleIdToPipelineId, Map<Long, String> sampleIdToSerialNumber,
                         Map<Long, com.sg2.upload.cli.gen2.domain.Analysis> sampleIdToAnalysisResult) {
        this.samples = samples;
        this.patients = patients;
        this.analyses = analyses;
        this.sampleIdToPipelineId = sampleIdToPipelineId;
        this.sampleIdToSerialNumber = sampleIdToSerialNumber;
        this.sampleIdToAnalysisResult = sampleIdToAnalysisResult;
    }

    public List<Sample> getSamples() {
        return samples;
    }

    public List<com.sg2.upload.cli.gen2.domain.Patient> getPatients() {
        return patients;
    }

    public List<BarLegacyAnalysis> getAnalyses() {
        return analyses;
    }

    public Map<Long, Long> getSampleIdToPipelineId() {
        return sampleIdToPipelineId;
    }

    public Map<Long, String> getSampleIdToSerialNumber() {
        return sampleIdToSerialNumber;
    }

    public Map<Long, com.sg2.upload.cli.gen2.domain.Analysis> getSampleIdToAnalysisResult() {return sampleIdToAnalysisResult;}
}
