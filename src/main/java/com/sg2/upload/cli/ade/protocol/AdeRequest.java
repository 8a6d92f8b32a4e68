/*
 * Collects the data for one ADE request payload: four Jackson-mapped protocol fields (name,
 * version, client, request) plus the run, batch analysis and per-sample lists and lookup maps
 * built from domain models. Callers feed it one sample at a time through addSampleContext, and
 * later attach analysis results per sample id with recordAnalysisResult. The lists and maps are
 * created once and never reassigned, and every getter returns the live collection, so anything a
 * caller adds through a getter is shared with this object.
 */
package com.sg2.upload.cli.ade.protocol;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.sg2.upload.cli.gen2.domain.BarLegacyAnalysis;
import com.sg2.upload.cli.gen2.domain.BatchAnalysis;
import com.sg2.upload.cli.gen2.domain.NgsRun;
import com.sg2.upload.cli.gen2.domain.Sample;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Root DTO for an ADE request protocol payload.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AdeRequest {

    // --- Fields ---
    @JsonProperty("protocolName")
    private String protocolName;

    @JsonProperty("protocolVersion")
    private String protocolVersion;

    @JsonProperty("client")
    private Client client;

    @JsonProperty("request")
    private Request request;

    private NgsRun run;
    private BatchAnalysis batchAnalysis;

    /**
     * These lists fill independently: an analysis is kept even without a sample, and a patient
     * without either, so the lists can differ in length and their positions do not line up by
     * index.
     */
    private final List<Sample> samples = new ArrayList<>();
    private final List<com.sg2.upload.cli.gen2.domain.Patient> patients = new ArrayList<>();
    private final List<BarLegacyAnalysis> analyses = new ArrayList<>();

    /**
     * Keyed by sample id; a later entry for the same id replaces the earlier one.
     */
    private final Map<Long, Long> sampleIdToPipelineId = new HashMap<>();
    private final Map<Long, String> sampleIdToSerialNumber = new HashMap<>();
    private final Map<Long, com.sg2.upload.cli.gen2.domain.Analysis> sampleIdToAnalysisResult = new HashMap<>();

    private static final Logger logger = LoggerFactory.getLogger(AdeRequest.class);

    // --- Getters/Setters ---

    public String getProtocolName() { return protocolName; }
    public void setProtocolName(String protocolName) { this.protocolName = protocolName; }

    public String getProtocolVersion() { return protocolVersion; }
    public void setProtocolVersion(String protocolVersion) { this.protocolVersion = protocolVersion; }

    public Client getClient() { return client; }
    public void setClient(Client client) { this.client = client; }

    public Request getRequest() { return request; }
    public void setRequest(Request request) { this.request = request; }

    public void setRun(NgsRun run) {
        this.run = run;
    }

    public NgsRun getRun() {
        return run;
    }

    public void setBatchAnalysis(BatchAnalysis batchAnalysis) {
        this.batchAnalysis = batchAnalysis;
    }

    public BatchAnalysis getBatchAnalysis() {
        return batchAnalysis;
    }

    public List<Sample> getSamples() { return samples; }

    public List<com.sg2.upload.cli.gen2.domain.Patient> getPatients() { return patients; }

    public Map<Long, Long> getSampleIdToPipelineId() { return sampleIdToPipelineId; }

    public Map<Long, String> getSampleIdToSerialNumber() { return sampleIdToSerialNumber; }

    public Map<Long, com.sg2.upload.cli.gen2.domain.Analysis> getSampleIdToAnalysisResult() { return sampleIdToAnalysisResult; }

    public List<BarLegacyAnalysis> getAnalyses() { return analyses; }

    /**
     * Adds sample, BARLegacy analysis, and patient models to their respective collections,
     * and populates mapping data for downstream lookups.
     *
     * @param sample   The Sample model (can be null).
     * @param analysis The BARLegacy proxy model (can be null).
     * @param patient  The Patient model (can be null).
     */
    public void addSampleContext(Sample sample, BarLegacyAnalysis analysis,
            com.sg2.upload.cli.gen2.domain.Patient patient) {
        // A null sample skips both id maps, because the maps need the sample id as their key.
        if (sample == null) {

            logger.warn("addSampleContext called with null sample.");

        } else {

            // The duplicate check only logs. For example, if a sample with id 7 is already stored,
            // a second one with id 7 is still appended, and its analysis overwrites the pipeline
            // id stored for 7.
            if (samples.stream().anyMatch(s -> s.getId().equals(sample.getId()))) {
                logger.warn("Duplicate sample ID detected: {}", sample.getId());

            }

            samples.add(sample);

            if (analysis != null) {

                sampleIdToPipelineId.put(sample.getId(), analysis.sgaPipId);

                // The serial number is stored only when present. For a duplicate id whose new
                // analysis has no bdsNumber, the earlier serial number stays in the map.
                if (analysis.bdsNumber != null) {
                    sampleIdToSerialNumber.put(sample.getId(), analysis.bdsNumber);
                }

            } else {

                logger.warn("Sample provided, but analysis is null for sample ID: {}", sample.getId());

            }

        }

        // The analysis list is filled whether or not the sample was null. The warning fires only
        // when both inputs are null, because only then is nothing added.
        if (analysis != null) {

            analyses.add(analysis);

        } else if (sample == null) {

            logger.warn("addSampleContext called with null sample and null analysis \u2013 nothing added.");

        }

        if (patient != null) {

            patients.add(patient);

        } else {

            logger.warn("No patient provided for sample/analysis.");

        }
    }

    /**
     * Silently ignores a null id or a null result. A second call for the same id replaces the
     * first result.
     */
    public void recordAnalysisResult(Long sampleId, com.sg2.upload.cli.gen2.domain.Analysis analysis) {

        if (sampleId != null && analysis != null) {

            sampleIdToAnalysisResult.put(sampleId, analysis);

        }

    }
}
