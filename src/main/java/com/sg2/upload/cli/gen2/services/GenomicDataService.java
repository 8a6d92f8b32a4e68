package com.sg2.upload.cli.gen2.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.sg2.upload.cli.gen2.domain.BarLegacy;
import com.sg2.upload.cli.gen2.domain.BarLegacyAnalysis;
import com.sg2.upload.cli.gen2.domain.FileContainerWithAnalysisId;
import com.sg2.upload.cli.gen2.domain.NgsRun;
import com.sg2.upload.cli.gen2.domain.Patient;
import com.sg2.upload.cli.gen2.domain.Sample;

import java.io.IOException;
import java.util.List;

/**
 * Creates and queries SGP NGS runs, samples, specimens and analysis results.
 */
public interface GenomicDataService {

    /**
     * Create a new SGP NGS run from the given BAR legacy data.
     */
    NgsRun createRun(BarLegacy barLegacy) throws GenomicDataServiceImpl.GenomicDataServiceException;

    Sample createSample(BarLegacyAnalysis barLegacyAnalysis, NgsRun run, Patient patient, String storageAccount) throws IOException;
    List<Sample> listSamples( NgsRun run) throws IOException;

    String findBatchResultsAsJson(Long batchId);
    List<FileContainerWithAnalysisId> findBatchResults(Long batchId);
    String findAnalysisResultsAsJson(Long analysisId);

    /**
     * Get the SGP NGS run by ID.
     */
    NgsRun getNGSRun(Long id);

    /**
     * Get the Analysis ID by run reference and sample user reference.
     */
    Long getAnalysisIDByRunRefAndSampleUserRef(String runRef, String sampleUserRef) throws Exception;

    /**
     * Get the NGS run status by ID.
     */
    String getNgsRunStatus(Long id);

    String findNGSRunsByRunRefAndSampleUserRef(String runRef, String sampleUserRef);

    /**
     * Get analysis results as JSON for a list of analysis IDs.
     */
    JsonNode getAnalysisResultsAsJson(List<Long> analysisIds);

    /**
     * Takes the same inputs as createSample but returns a query string.
     */
    String createSampleQuery(BarLegacyAnalysis barLegacyAnalysis, NgsRun run, Patient patient, String storageAccount) throws IOException;

    List<Sample> createSamples(List<String> sampleInputs) throws JsonProcessingException;

    void createSpecimen(Long sampleId, String dateCollected, String testDate) throws JsonProcessingException;
}
