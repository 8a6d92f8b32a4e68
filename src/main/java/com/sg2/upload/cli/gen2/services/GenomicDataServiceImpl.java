/*
 * Builds GraphQL request bodies as JSON strings for the genomic data endpoint, sends them through
 * the injected GraphqlService, and turns the responses into domain objects, status labels or JSON
 * text. Creation calls (run, sample, samples, specimen) go through the executor without retry,
 * while every lookup goes through the retrying one. An upload creates a run first, then samples
 * whose input carries that run's id, with file metadata built from local file sizes. Result
 * lookups gather downloadable files, then run a second sample query to copy the sample's userRef
 * onto matching files. Status codes from the service are turned into labels through one static
 * table shared by all instances.
 */
package com.sg2.upload.cli.gen2.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sg2.commons.lib.exceptions.SGEx_InternalError;
import com.sg2.upload.cli.gen2.domain.AnalysisResult;
import com.sg2.upload.cli.gen2.domain.BarLegacy;
import com.sg2.upload.cli.gen2.domain.BarLegacyAnalysis;
import com.sg2.upload.cli.gen2.domain.BatchResult;
import com.sg2.upload.cli.gen2.domain.ControlSample;
import com.sg2.upload.cli.gen2.domain.FileContainer;
import com.sg2.upload.cli.gen2.domain.FileContainerWithAnalysisId;
import com.sg2.upload.cli.gen2.domain.FileEntry;
import com.sg2.upload.cli.gen2.domain.NgsRun;
import com.sg2.upload.cli.gen2.domain.Patient;
import com.sg2.upload.cli.gen2.domain.Sample;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instance state is only the GraphqlService; the mapper and the status table are static and shared
 * by every instance.
 */
public class GenomicDataServiceImpl implements GenomicDataService {
    /**
     * Relative path sent with every request; each call in the class targets this one endpoint.
     */
    public static final String API_GENOMIC_DATA_GRAPHQL = "/api/genomic/data/graphql";

    private static final Logger logger = LoggerFactory.getLogger(GenomicDataServiceImpl.class);
    /**
     * One ObjectMapper reads response trees and writes file lists for both static and instance
     * methods; Jackson mappers can be shared across threads once configured, and this one is never
     * reconfigured here.
     */
    private static final ObjectMapper mapper = new ObjectMapper();
    /**
     * Filled once in the static block and only read afterward. Several codes share a label: both
     * "RD" and "FD" give "Upload in progress", and only "FA" gives "Finished".
     */
    private static final Map<String, String> batchAnalysisStatusMap = new HashMap<>();

    static {
        // Entries are grouped in blocks. In each block from "WD" through "FA", the code starting
        // with E maps to "Error" and the others map to the block's in-progress label, except "FA",
        // which maps to "Finished".
        batchAnalysisStatusMap.put("CR", "Waiting for upload");
        batchAnalysisStatusMap.put("CN", "Cancelled");

        batchAnalysisStatusMap.put("WD", "Upload in progress");
        batchAnalysisStatusMap.put("RD", "Upload in progress");
        batchAnalysisStatusMap.put("ED", "Error");
        batchAnalysisStatusMap.put("FD", "Upload in progress");

        batchAnalysisStatusMap.put("RM", "Upload in progress");
        batchAnalysisStatusMap.put("EM", "Error");
        batchAnalysisStatusMap.put("FM2", "Upload in progress");
        batchAnalysisStatusMap.put("FM", "Upload in progress");

        batchAnalysisStatusMap.put("RI", "Pipeline running");
        batchAnalysisStatusMap.put("EI", "Error");
        batchAnalysisStatusMap.put("FI", "Pipeline running");

        batchAnalysisStatusMap.put("RS", "Pipeline running");
        batchAnalysisStatusMap.put("ES", "Error");
        batchAnalysisStatusMap.put("FS", "Pipeline running");

        batchAnalysisStatusMap.put("RX", "Pipeline running");
        batchAnalysisStatusMap.put("EX", "Error");
        batchAnalysisStatusMap.put("FX", "Pipeline running");

        batchAnalysisStatusMap.put("RP", "Pipeline running");
        batchAnalysisStatusMap.put("EP", "Error");
        batchAnalysisStatusMap.put("FP", "Pipeline running");

        batchAnalysisStatusMap.put("RC", "Pipeline running");
        batchAnalysisStatusMap.put("EC", "Error");
        batchAnalysisStatusMap.put("FC", "Pipeline running");
        batchAnalysisStatusMap.put("RV", "Pipeline running");
        batchAnalysisStatusMap.put("EV", "Error");
        batchAnalysisStatusMap.put("FV", "Pipeline running");

        batchAnalysisStatusMap.put("RA", "Pipeline running");
        batchAnalysisStatusMap.put("EA", "Error");
        batchAnalysisStatusMap.put("FA", "Finished");

        // Stands alone; any code missing from this table makes getStatusDescription throw.
        batchAnalysisStatusMap.put("D", "Deleted");
    }

    /**
     * Runs every request in this class; set once by the constructor and never reassigned.
     */
    private final GraphqlService graphqlService;

    /**
     * The service is stored without a null check, so a null argument only fails at the first
     * request.
     */
    @Inject
    public GenomicDataServiceImpl(final GraphqlService graphqlService) {
        this.graphqlService = graphqlService;
    }

    /**
     * Throws instead of returning a fallback, so getNgsRunStatus and
     * findNGSRunsByRunRefAndSampleUserRef pass an IllegalArgumentException to their callers when
     * the service reports a code missing from the table. A null code also throws, because no null
     * key is ever stored.
     */
    public static String getStatusDescription(final String statusCode) {
        if (batchAnalysisStatusMap.containsKey(statusCode)) {
            return batchAnalysisStatusMap.get(statusCode);
        } else {
            throw new IllegalArgumentException("Status code not found: " + statusCode);
        }
    }

    /**
     * Suffixes are tested in order, but "-DW" is not caught early: for "S7-DW" the last two
     * characters are "DW", so both "-D" and "-W" fail and "DNA_WGS" is returned. "S7-R" gives
     * "RNA". A null userRef raises NullPointerException. The sample builders write a null result
     * as a JSON null.
     */
    public static String determineLibraryTypeFromSampleName(final String userRef) {
        if (userRef.endsWith("-D")) {
            return "DNA";
        } else if (userRef.endsWith("-R")) {
            return "RNA";
        } else if (userRef.endsWith("-W")) {
            return "WGS";
        } else if (userRef.endsWith("-DW")) {
            return "DNA_WGS";
        } else {
            return null;  // No known library suffix
        }
    }

    /**
     * Checked exception thrown only by createRun. Its message carries the full request body, while
     * the underlying cause is only logged.
     */
    public static class GenomicDataServiceException extends Exception {
        public GenomicDataServiceException(final String message) {
            super(message);
        }
    }

    /**
     * Builds the request from the bar's user_ref and sequencerId plus the current local time,
     * sends it once without retry, and parses the created run. Any failure, whether in the request
     * or in parsing, is logged and rethrown as GenomicDataServiceException.
     */
    @Override
    public NgsRun createRun(final BarLegacy bar) throws GenomicDataServiceException {
        logBarCreation(bar);
        // Taken at call time, so every call sends a fresh requestDate.
        final String formattedDate = getFormattedCurrentDate();
        final String query = buildCreateRunQuery(bar, formattedDate, bar.sequencerId);
        try {
            return executeAndParseRunQuery(query);
        } catch (final Exception e) {
            // logAndThrowException always throws, so the return below exists only to satisfy the
            // compiler.
            logAndThrowException(query, e);
            return null; // This line is unreachable
        }
    }

    private void logBarCreation(final BarLegacy bar) {
        logger.info("Creating samples from json: {}", bar.toString());
    }

    /**
     * Uses the system default time zone and sends no offset. The pattern gives six fractional
     * digits: a time of 5.123456 seconds is written as "05.123456".
     */
    private String getFormattedCurrentDate() {
        final LocalDateTime now = LocalDateTime.now();
        final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS"); // Local date-time with microseconds
        return now.format(formatter);
    }

    /**
     * userRef is JSON-escaped; the date is inserted as is. The sequencer id goes in as a bare
     * number.
     */
    private String buildCreateRunQuery(final BarLegacy bar, final String formattedDate, final long sequencerId) {
        // The selection set is NgsRun.QUERY_PARAMETERS, the same one getNGSRun uses, so a created
        // run and a fetched run request the same fields.
        return String.format(
                "{\"query\":\"mutation createNGSRun($input: NGSRunCreateInput!) { createNGSRun(input: $input) { %s }}\",\"variables\":{\"input\":{\"userRef\":\"%s\",\"requestDate\":\"%s\",\"sequencerId\":%d}}}",
                NgsRun.QUERY_PARAMETERS, AnalysisMgmtServiceImpl.escapeJson(bar.user_ref), formattedDate, sequencerId
        );
    }

    /**
     * Sent once. A failed call or a response the parser rejects reaches createRun's catch as an
     * exception.
     */
    private NgsRun executeAndParseRunQuery(final String query) throws JsonProcessingException {
        logger.info("Query: {}", query);
        final String response = graphqlService.executeRegionalizedGraphqlQueryWithoutRetry(query, API_GENOMIC_DATA_GRAPHQL);
        final NgsRun run = NgsRun.parseCreatedNgsRunFromJson(response);
        logger.info("NgsRun: {}", run.toString());

        return run;
    }

    /**
     * Always throws. It is declared void, so createRun still needs its unreachable return.
     */
    private void logAndThrowException(final String query, final Exception e) throws GenomicDataServiceException {
        logger.error("Error creating run:", e);
        throw new GenomicDataServiceException("Cannot create run for query: " + query);
    }

    /**
     * Builds file metadata from local disk, assembles a full createSample mutation through
     * buildSampleQuery, sends it once and parses the single created sample. Any exception,
     * including an IOException from metadata, is logged and turned into the unchecked
     * CannotCreateSampleException naming the run id, so run is read even on the error path.
     */
    @Override
    public Sample createSample(final BarLegacyAnalysis barAnalysis, final NgsRun run, final Patient patient, final String storageAccount) {
        logCreationStart(patient);

        try {
            // File sizes are read before the request is built, so the sizes sent are those on disk
            // at this moment.
            final List<String> fileMessages = generateFileMetadataList(barAnalysis, storageAccount);
            final String query = buildSampleQuery(barAnalysis, run, patient, fileMessages);
            logger.info("Query: {}", query);

            final String response = graphqlService.executeRegionalizedGraphqlQueryWithoutRetry(query, API_GENOMIC_DATA_GRAPHQL);
            return parseSampleFromResponse(response);
        } catch (final Exception e) {
            logErrorAndThrowException(run, e);
            return null; // This line is unreachable
        }
    }

    /**
     * Fetches every sample attached to the run, with its files, through the retrying executor. The
     * selection set is the same sample field list used by the other sample lookups in this class.
     */
    @Override
    public List<Sample> listSamples(final NgsRun run) throws IOException {
        final String query = String.format(
                "{\"query\":\"query { findSamplesByNgsRun(ngsRunId: %d) { %s } }\"}",
                run.id,
                "id userRef experimentTypeId analysisTypeId kitId sgpPpiId sgaPmiId batchMidAlt files { id filename userLocalPath contentLength status downloadable contentMd5 }"
        );
        final String response = graphqlService.executeRegionalizedGraphqlQueryWithRetry(query, API_GENOMIC_DATA_GRAPHQL);
        return Sample.parseListFromJson(response);
    }

    /**
     * Collects a batch's downloadable files in two groups: root files first, then the files of
     * each analysis result tagged with that result's analysisId. For each analysis result, one
     * more request fetches the sample with that id, and its userRef is copied onto matching files.
     * Requests made: one plus the number of analysis results.
     */
    @Override
    public List<FileContainerWithAnalysisId> findBatchResults(final Long runId) {
        final String query = String.format(
                "{\"query\":\"query { findBatchResults(batchAnalysisId: %d) { %s } }\" }",
                runId,
                BatchResult.QUERY_PARAMETERS
        );
        final String response = graphqlService.executeRegionalizedGraphqlQueryWithRetry(query, API_GENOMIC_DATA_GRAPHQL);

        final BatchResult batchResult;
        try {
            batchResult = BatchResult.fromJson(response);
        } catch (final JsonProcessingException e) {
            throw new CannotFindBatchResultsException("Error parsing response: " + response, e);
        }

        // Only files flagged downloadable are kept, both at the batch root and for each analysis
        // result below.
        final List<FileContainer> rootDownloadableFiles = batchResult.files.stream()
                .filter(FileContainer::getDownloadable)
                .collect(Collectors.toList());
        logger.info("Root downloadable files count: {}", rootDownloadableFiles.size());

        final List<FileContainerWithAnalysisId> downloadableFiles = new ArrayList<>();
        for (final FileContainer file : rootDownloadableFiles) {
            // Root files are wrapped without an analysis id argument, unlike the per-analysis
            // files below.
            downloadableFiles.add(new FileContainerWithAnalysisId(file));
        }


        // Flatten the files from all analysis results and filter the downloadable files
        for (final AnalysisResult analysisResult : batchResult.analysisResults) {
            final List<FileContainerWithAnalysisId> analysisResultDownloadableFiles = analysisResult.files.stream()
                    .filter(FileContainer::getDownloadable)
                    .map(file -> new FileContainerWithAnalysisId(file, analysisResult.analysisId))
                    .collect(Collectors.toList());
            logger.info("AnalysisResult downloadable files count: {} for analysisId: {}", analysisResultDownloadableFiles.size(), analysisResult.analysisId);


            // The result's analysisId is passed as a sample id, so this matches the sample whose
            // id equals analysisResult.analysisId.
            final String sampleQuery = String.format(
                    "{\"query\":\"query { findSamplesByIds(ids: [%d]) { %s } }\" }",
                    analysisResult.analysisId,
                    "id userRef experimentTypeId analysisTypeId kitId sgpPpiId sgaPmiId batchMidAlt files { id filename userLocalPath contentLength status downloadable contentMd5 }"
            );
            final String sampleResponse = graphqlService.executeRegionalizedGraphqlQueryWithRetry(sampleQuery, API_GENOMIC_DATA_GRAPHQL);
            final List<Sample> samples;
            try {
                samples = Sample.parseSamplesFromJson(sampleResponse);
            } catch (final JsonProcessingException e) {
                throw new CannotFindBatchResultsException("Error parsing response: " + sampleResponse, e);
            }

            // Get the id files of the sample
            final Set<Long> fileIds = new HashSet<>();
            // Zero or several returned samples leave the files' userRef untouched; only a single
            // sample labels them.
            if (samples != null && samples.size() == 1) {
                for (final FileEntry file : samples.get(0).getFiles()) {
                    fileIds.add(file.id);
                }

                // Update the userRef of the downloadable files that are in the sample with the id files
                for (final FileContainer file : analysisResultDownloadableFiles) {
                    if (fileIds.contains(file.id)) {
                        // The list elements are changed in place, so the new userRef is carried
                        // into downloadableFiles below. Example: the sample holds file ids {11,
                        // 12} and the result has files 11 and 13, so only file 11 gets the
                        // sample's userRef.
                        file.userRef = samples.get(0).userRef;
                    }
                }
            }

            // Analysis files follow the root files, in the order the analysis results appear in
            // the response.
            downloadableFiles.addAll(analysisResultDownloadableFiles);
        }
        logger.info("Total downloadable files count: {}", downloadableFiles.size());

        return downloadableFiles;
    }

    /**
     * Serializes the list from findBatchResults to a JSON array string; a serialization failure
     * becomes CannotFindBatchResultsException with the file list in the message.
     */
    @Override
    public String findBatchResultsAsJson(final Long runId) {
        final List<FileContainerWithAnalysisId> downloadableFiles = findBatchResults(runId);
        try {
            return mapper.writeValueAsString(downloadableFiles);
        } catch (final JsonProcessingException e) {
            throw new CannotFindBatchResultsException("Error serializing files to json: " + downloadableFiles, e);
        }
    }

    /**
     * Searches the runs that match both references and returns the id of the analysis result whose
     * userRef equals sampleRef exactly. Returns null when runs are found but none holds a matching
     * result. The break leaves only the inner loop, so when several runs hold a match, the id from
     * the last such run is returned.
     */
    @Override
    public Long getAnalysisIDByRunRefAndSampleUserRef(final String runRef, final String sampleRef) throws Exception {
        Long analysisId = null;
        // The Java text \\\" emits \" into the body, an escaped quote inside the JSON query
        // string, so GraphQL receives runRef and sampleRef as quoted string literals. The values
        // are inserted as given.
        final String query = String.format(
                "{\"query\":\"query { findNGSRunsByRunRefAndSampleUserRef(runRef: \\\"%s\\\", sampleUserRef: \\\"%s\\\") { %s } }\"}",
                runRef,
                sampleRef,
                "id analysisResults { id userRef }"
        );

        final String response = graphqlService.executeRegionalizedGraphqlQueryWithRetry(query, API_GENOMIC_DATA_GRAPHQL);
        try {
            final List<BatchResult> batchResults = BatchResult.findNGSRunsByRunRefAndSampleUserRef(response);
            if (batchResults == null || batchResults.isEmpty()) {
                // This plain Exception is not an IOException, so the catch below does not
                // intercept it. An IOException from parsing is rethrown with a nearly identical
                // message.
                throw new Exception("No run found with the query RunRef: " + runRef + " and sampleID: " + sampleRef);
            } else {
                for (final BatchResult batchResult : batchResults) {
                    if (batchResult.analysisResults != null) {
                        for (final AnalysisResult analysisResult : batchResult.analysisResults) {
                            if (sampleRef.equals(analysisResult.userRef)) {
                                analysisId = analysisResult.id;
                                break;
                            }
                        }
                    }
                }
            }

            return analysisId;

        } catch (final IOException e) {
            throw new Exception("No Run found with the query RunRef: " + runRef + " and sampleID: " + sampleRef);
        }
    }

    /**
     * Single-analysis counterpart of findBatchResults: fetches one analysis result, keeps its
     * downloadable files, labels them from a sample lookup and returns them as a JSON array
     * string. These files are not wrapped with an analysis id, and the selection set also asks for
     * userRef, hasWrappedEncryption, createdAt and ioType.
     */
    @Override
    public String findAnalysisResultsAsJson(final Long analysisId) {
        final String query = String.format(
                "{\"query\":\"query { findAnalysisResults(analysisId: %d) { %s } }\" }",
                analysisId,
                "id, analysisId, batchAnalysisResultId, files { id filename contentMd5 downloadable contentLength userRef hasWrappedEncryption createdAt ioType }"
        );
        final String response = graphqlService.executeRegionalizedGraphqlQueryWithRetry(query, API_GENOMIC_DATA_GRAPHQL);

        final AnalysisResult analysisResult;
        try {
            analysisResult = AnalysisResult.fromJson(response);
        } catch (final JsonProcessingException e) {
            throw new CannotFindBatchResultsException("Error parsing response: " + response, e);
        }

        final List<FileContainer> downloadableFiles = analysisResult.files.stream()
                .filter(FileContainer::getDownloadable)
                .collect(Collectors.toList());

        // As in findBatchResults, analysisId is looked up as a sample id. For matching files, the
        // userRef set below replaces the one returned with the file.
        final String sampleQuery = String.format(
                "{\"query\":\"query { findSamplesByIds(ids: [%d]) { %s } }\" }",
                analysisId,
                "id userRef experimentTypeId analysisTypeId kitId sgpPpiId sgaPmiId batchMidAlt files { id filename userLocalPath contentLength status downloadable contentMd5 }"
        );
        final String sampleResponse = graphqlService.executeRegionalizedGraphqlQueryWithRetry(sampleQuery, API_GENOMIC_DATA_GRAPHQL);
        final List<Sample> samples;
        try {
            samples = Sample.parseSamplesFromJson(sampleResponse);
        } catch (final JsonProcessingException e) {
            throw new CannotFindBatchResultsException("Error parsing response: " + sampleResponse, e);
        }
        // Get the id files of the sample
        final Set<Long> fileIds = new HashSet<>();
        if (samples != null && samples.size() == 1) {
            for (final FileEntry file : samples.get(0).getFiles()) {
                fileIds.add(file.id);
            }

            // Update the userRef of the downloadable files that are in the sample with the id files
            for (final FileContainer file : downloadableFiles) {
                if (fileIds.contains(file.id)) {
                    file.userRef = samples.get(0).userRef;
                }
            }
        }

        try {
            return mapper.writeValueAsString(downloadableFiles);
        } catch (final JsonProcessingException e) {
            throw new CannotFindBatchResultsException("Error serializing files to json: " + downloadableFiles, e);
        }
    }

    /**
     * Unchecked wrapper that the batch and analysis-result lookups use for parse and serialization
     * failures; the two-argument form keeps the cause.
     */
    public static class CannotFindBatchResultsException extends RuntimeException {
        public CannotFindBatchResultsException(final String message) {
            super(message);
        }

        public CannotFindBatchResultsException(final String message, final Exception e) {
            super(message, e);
        }
    }

    /**
     * Fetches one run by id with the same selection set used at creation. A parse failure becomes
     * CannotFindNGSRunException carrying the raw response.
     */
    @Override
    public NgsRun getNGSRun(final Long runId) {
        final String query = String.format(
                "{\"query\":\"query { getNGSRun(id: %d) { %s } }\" }",
                runId,
                NgsRun.QUERY_PARAMETERS
        );

        final String response = graphqlService.executeRegionalizedGraphqlQueryWithRetry(query, API_GENOMIC_DATA_GRAPHQL);

        final NgsRun ngsRun;
        try {
            ngsRun = NgsRun.parseNgsRunFromJson(response);

        } catch (final JsonProcessingException e) {
            throw new CannotFindNGSRunException("Error parsing response: " + response, e);
        }


        return ngsRun;
    }

    /**
     * Two steps: load the run, then turn its status code into a label. An unknown code throws
     * IllegalArgumentException from getStatusDescription instead of yielding a fallback text.
     */
    @Override
    public String getNgsRunStatus(final Long runId) {
        final NgsRun ngsRun = getNGSRun(runId);
        return getStatusDescription(ngsRun.status);
    }

    /**
     * Looks up runs by run reference and sample reference and reports only the first run's status;
     * later runs are ignored. When nothing matches, it returns an explanatory sentence instead of
     * throwing, so callers get that sentence in the same String slot as a status label.
     */
    @Override
    public String findNGSRunsByRunRefAndSampleUserRef(final String runRef, final String sampleID) {
        // Same escaped-quote layout as in getAnalysisIDByRunRefAndSampleUserRef; only id and
        // status are requested.
        final String query = String.format(
                "{\"query\":\"query { findNGSRunsByRunRefAndSampleUserRef(runRef: \\\"%s\\\", sampleUserRef: \\\"%s\\\") { %s } }\"}",
                runRef,
                sampleID,
                "id status"
        );
        final String response = graphqlService.executeRegionalizedGraphqlQueryWithRetry(query, API_GENOMIC_DATA_GRAPHQL);
        final List<NgsRun> ngsRuns;
        try {
            ngsRuns = NgsRun.parseNgsRunsFromSearchJson(response);
        } catch (final JsonProcessingException e) {
            throw new CannotFindNGSRunException("Error parsing response: " + response, e);
        }

        if (ngsRuns != null && !ngsRuns.isEmpty()) {
            return getStatusDescription(ngsRuns.get(0).status);
        } else {
            return "No Run found with the query RunRef: " + runRef + " and sampleID: " + sampleID;
        }
    }

    /**
     * Returns the data.findAnalysisResultsList node, where each entry holds userRef and
     * analysisId. The outer catch handles every failure, including the parse error raised inside
     * and a null list failing in stream(); each is logged with the error's code and rethrown as
     * SGEx_InternalError, which must be unchecked since no throws clause is declared.
     */
    @Override
    public JsonNode getAnalysisResultsAsJson(final List<Long> analysisIds) {
        try {
            // Convert the list of analysis IDs to a JSON array string representation
            final String analysisIdsString = analysisIds.stream()
                    .map(String::valueOf)
                    .collect(Collectors.joining(",", "[", "]"));

            final String query = String.format(
                    "{\"query\":\"query { findAnalysisResultsList(analysisIds: %s) { userRef, analysisId } }\"}",
                    analysisIdsString
            );

            final String response = graphqlService.executeRegionalizedGraphqlQueryWithRetry(query, API_GENOMIC_DATA_GRAPHQL);
            // Parse the response JSON
            JsonNode rootNode = null;
            try {
                // The subtree is then reached with path(), which returns a MissingNode, never
                // null, when "data" or the field is absent, so callers check isMissingNode rather
                // than null.
                rootNode = mapper.readTree(response);
            } catch (final JsonProcessingException e) {
                throw new CannotFindBatchResultsException("Error serializing files to json: " + response, e);
            }
            // Extract the findAnalysisResultsList array from the response
            return rootNode.path("data").path("findAnalysisResultsList");
        } catch (final Exception e) {
            // The error's code ties the two log lines to the exception that is thrown.
            SGEx_InternalError ex = new SGEx_InternalError("Error while obtaining list for files with Id's " + analysisIds, e);
            logger.error("{} - Could not obtain list of downloadable files with id's {}", ex.code, analysisIds);
            logger.error("{} - Exception is ", ex.code, e);
            throw ex;
        }
    }

    /**
     * Produces only the SampleCreateInput object, not a full mutation, so several results can be
     * joined and sent in one createSamples call. Unlike createSample, an IOException from file
     * metadata is passed on unwrapped.
     */
    @Override
    public String createSampleQuery(final BarLegacyAnalysis barAnalysis, final NgsRun run, final Patient patient, final String storageAccount) throws IOException {
        final List<String> fileMessages = generateFileMetadataList(barAnalysis, storageAccount);
        return buildSampleQueryForCreation(barAnalysis, run, patient, fileMessages);
    }

    private void logCreationStart(final Patient patient) {
        if (patient != null) {
            logger.info("Patient {} - Creating sample...", patient.sgpPatientTO.id);
        } else {
            logger.info("Creating sample, no patient");
        }
    }

    /**
     * One metadata entry per path, in the order of barAnalysis.files; an empty list gives an empty
     * files array, because joining no entries yields nothing between the brackets.
     */
    private List<String> generateFileMetadataList(final BarLegacyAnalysis barAnalysis, final String storageAccount) throws IOException {
        final List<String> fileMessages = new ArrayList<>();
        for (final String file : barAnalysis.files) {
            logger.info("Generating file Metadata for file with definition: " + file);
            fileMessages.add(generateFileMetadata(file, storageAccount));
        }
        return fileMessages;
    }

    /**
     * File.length() returns 0 for a path that does not exist, so a missing file is sent with
     * contentLength 0 and no error is raised. The storageAccount field is added only when it is
     * non-null. The path is JSON-escaped.
     */
    private String generateFileMetadata(final String filePath, final String storageAccount) throws IOException {
        // Only the size is read from disk; creating the File object opens nothing.
        final File file = new File(filePath);
        final String jsonPath = AnalysisMgmtServiceImpl.escapeJson(filePath);
        if (storageAccount != null) {
            return String.format("{\"downloadable\": true, \"contentLength\": %d, \"userLocalPath\": \"%s\", \"storageAccount\": \"%s\"}", file.length(), jsonPath, storageAccount);
        } else {
            return String.format("{\"downloadable\": true, \"contentLength\": %d, \"userLocalPath\": \"%s\"}", file.length(), jsonPath);
        }
    }

    /**
     * Builds a complete createSample mutation in one of four layouts, chosen by whether a patient
     * is given and whether sisNumber is set. With a patient, sgpPpiId and sgaPmiId come from the
     * patient, pairEnded is fixed to true and libraryType comes from the name suffix. Without one,
     * the patient ids are left out, pairEnded comes from barAnalysis.pairend and libraryType is
     * null. batchMidId is always -1 and the mid is sent as batchMidAlt.
     */
    private String buildSampleQuery(final BarLegacyAnalysis barAnalysis, final NgsRun run, final Patient patient, final List<String> fileMessages) {
        final String sampleName = barAnalysis.user_ref;
        final ControlSample isControlSample = determineControlSample(sampleName);
        final String libraryType = determineLibraryTypeFromSampleName(sampleName);
        // libraryType uses an unquoted %s so that either a quoted string or a bare null can be
        // inserted, while controlSample is always quoted.
        String queryTemplate = "{\"query\":\"mutation createSample($input: SampleCreateInput!) { createSample(input: $input) { %s } }\"," +
                "\"variables\": {\"input\": {\"batchMidId\": -1, \"batchMidAlt\": \"%s\", \"analysisTypeId\": %d," +
                "\"experimentTypeId\": %d, \"kitId\": %d, \"sgpPpiId\": %d, \"userRef\": \"%s\", \"sgaPmiId\": %d, \"ngsRunId\": %d," +
                "\"pairEnded\": true, \"files\": [%s], \"libraryType\":%s, \"controlSample\": \"%s\"}}}";
        // This template is used only in the patient branch; the branches without a patient replace
        // it with their own.
        if (barAnalysis.sisNumber != null) {
            queryTemplate = "{\"query\":\"mutation createSample($input: SampleCreateInput!) { createSample(input: $input) { %s } }\"," +
                "\"variables\": {\"input\": {\"batchMidId\": -1, \"batchMidAlt\": \"%s\", \"analysisTypeId\": %d," +
                "\"experimentTypeId\": %d, \"kitId\": %d, \"sgpPpiId\": %d, \"userRef\": \"%s\", \"sgaPmiId\": %d, \"ngsRunId\": %d," +
                "\"pairEnded\": true, \"files\": [%s], \"libraryType\":%s, \"controlSample\": \"%s\", \"sisNumber\": \"%s\"}}}";
        }

        if (patient != null) {
            // Example: "X-D" gives "\"DNA\"", so the JSON reads "libraryType":"DNA"; a name with
            // no known suffix gives "libraryType":null.
            final String libraryTypeValue = libraryType == null ? "null" : "\"" + libraryType + "\"";
            if (barAnalysis.sisNumber != null) {
                return String.format(
                    queryTemplate,
                    "id userRef experimentTypeId analysisTypeId kitId sgpPpiId sgaPmiId batchMidAlt files { id filename userLocalPath contentLength status downloadable contentMd5 }",
                    barAnalysis.mid, barAnalysis.analysisTypeId, barAnalysis.experimentTypeId,
                    barAnalysis.kitId, patient.sgpPatientTO.id, sampleName, patient.pmiRecord.id,
                    run.id, String.join(",", fileMessages),
                    libraryTypeValue, isControlSample.getValue(), barAnalysis.sisNumber
                );
            } else {
                return String.format(
                    queryTemplate,
                    "id userRef experimentTypeId analysisTypeId kitId sgpPpiId sgaPmiId batchMidAlt files { id filename userLocalPath contentLength status downloadable contentMd5 }",
                    barAnalysis.mid, barAnalysis.analysisTypeId, barAnalysis.experimentTypeId,
                    barAnalysis.kitId, patient.sgpPatientTO.id, sampleName, patient.pmiRecord.id,
                    run.id, String.join(",", fileMessages),
                    libraryTypeValue, isControlSample.getValue()
                );
            }
        } else {
            // pairEnded is filled through %s from barAnalysis.pairend, so its string form lands in
            // the JSON unquoted, as true or false.
            if (barAnalysis.sisNumber != null) {
                queryTemplate = "{\"query\":\"mutation createSample($input: SampleCreateInput!) { createSample(input: $input) { %s } }\"," +
                    "\"variables\": {\"input\": {\"batchMidId\": -1, \"batchMidAlt\": \"%s\", \"analysisTypeId\": %d," +
                    "\"experimentTypeId\": %d, \"kitId\": %d, \"userRef\": \"%s\", \"ngsRunId\": %d," +
                    "\"pairEnded\": %s, \"files\": [%s], \"libraryType\": null, \"controlSample\": \"%s\", \"sisNumber\": \"%s\"}}}";
                return String.format(
                    queryTemplate,
                    "id userRef experimentTypeId analysisTypeId kitId sgpPpiId sgaPmiId batchMidAlt files { id filename userLocalPath contentLength status downloadable contentMd5 }",
                    barAnalysis.mid, barAnalysis.analysisTypeId, barAnalysis.experimentTypeId,
                    barAnalysis.kitId, sampleName, run.id, barAnalysis.pairend, String.join(",", fileMessages), isControlSample.getValue(), barAnalysis.sisNumber
                );
            } else {
                queryTemplate = "{\"query\":\"mutation createSample($input: SampleCreateInput!) { createSample(input: $input) { %s } }\"," +
                    "\"variables\": {\"input\": {\"batchMidId\": -1, \"batchMidAlt\": \"%s\", \"analysisTypeId\": %d," +
                    "\"experimentTypeId\": %d, \"kitId\": %d, \"userRef\": \"%s\", \"ngsRunId\": %d," +
                    "\"pairEnded\": %s, \"files\": [%s], \"libraryType\": null, \"controlSample\": \"%s\"}}}";
                return String.format(
                    queryTemplate,
                    "id userRef experimentTypeId analysisTypeId kitId sgpPpiId sgaPmiId batchMidAlt files { id filename userLocalPath contentLength status downloadable contentMd5 }",
                    barAnalysis.mid, barAnalysis.analysisTypeId, barAnalysis.experimentTypeId,
                    barAnalysis.kitId, sampleName, run.id, barAnalysis.pairend, String.join(",", fileMessages), isControlSample.getValue()
                );
            }
        }
    }

    /**
     * Builds only the SampleCreateInput object used by createSampleQuery. Unlike buildSampleQuery,
     * pairEnded always comes from barAnalysis.pairend, an optional sampleSource field is added,
     * and sisNumber is written into the template text instead of being passed as a format
     * argument.
     */
    private String buildSampleQueryForCreation(final BarLegacyAnalysis barAnalysis, final NgsRun run, final Patient patient, final List<String> fileMessages) {
        final String sampleName = barAnalysis.user_ref;
        final ControlSample isControlSample = determineControlSample(sampleName);
        final String libraryType = determineLibraryTypeFromSampleName(sampleName);
        String queryTemplate = "{\"batchMidId\": -1, \"batchMidAlt\": \"%s\", \"analysisTypeId\": %d," +
            "\"experimentTypeId\": %d, \"kitId\": %d, \"sgpPpiId\": %d, \"userRef\": \"%s\", \"sgaPmiId\": %d, \"ngsRunId\": %d," +
            "\"pairEnded\": %s, \"files\": [%s], \"libraryType\":%s, \"controlSample\": \"%s\"";
        // sampleSource is always the last field. With both set, the object ends with
        // "controlSample": "…", "sisNumber": "S1", "sampleSource": "src"}; with neither, it ends
        // right after controlSample.
        final String sampleSourceField = (barAnalysis.sampleSource != null) ?
            ", \"sampleSource\": \"" + barAnalysis.sampleSource + "\"" : "";
        queryTemplate += sampleSourceField + "}";
        // Since sisNumber is part of the template, the two patient branches below pass identical
        // argument lists whether or not it is set.
        if (barAnalysis.sisNumber != null) {
            final String sisNumberField = ", \"sisNumber\": \"" + barAnalysis.sisNumber + "\"";
            queryTemplate = "{\"batchMidId\": -1, \"batchMidAlt\": \"%s\", \"analysisTypeId\": %d," +
                "\"experimentTypeId\": %d, \"kitId\": %d, \"sgpPpiId\": %d, \"userRef\": \"%s\", \"sgaPmiId\": %d, \"ngsRunId\": %d," +
                "\"pairEnded\": %s, \"files\": [%s], \"libraryType\":%s, \"controlSample\": \"%s\"" +
                sisNumberField + sampleSourceField + "}";
        }

        if (patient != null) {
            final String libraryTypeValue = libraryType == null ? "null" : "\"" + libraryType + "\"";
            if (barAnalysis.sisNumber != null) {
                return String.format(
                    queryTemplate,
                    barAnalysis.mid, barAnalysis.analysisTypeId, barAnalysis.experimentTypeId,
                    barAnalysis.kitId, patient.sgpPatientTO.id, sampleName, patient.pmiRecord.id,
                    run.id, barAnalysis.pairend, String.join(",", fileMessages),
                    libraryTypeValue, isControlSample.getValue()
                );
            } else {
                return String.format(
                    queryTemplate,
                    barAnalysis.mid, barAnalysis.analysisTypeId, barAnalysis.experimentTypeId,
                    barAnalysis.kitId, patient.sgpPatientTO.id, sampleName, patient.pmiRecord.id,
                    run.id, barAnalysis.pairend, String.join(",", fileMessages),
                    libraryTypeValue, isControlSample.getValue()
                );
            }
        } else {
            // Without a patient, the template leaves out sgpPpiId and sgaPmiId and fixes
            // libraryType to null, then adds sisNumber and sampleSource back in the same order as
            // above.
            queryTemplate = "{\"batchMidId\": -1, \"batchMidAlt\": \"%s\", \"analysisTypeId\": %d," +
                "\"experimentTypeId\": %d, \"kitId\": %d, \"userRef\": \"%s\", \"ngsRunId\": %d," +
                "\"pairEnded\": %s, \"files\": [%s], \"libraryType\": null, \"controlSample\": \"%s\"";
            if (barAnalysis.sisNumber != null) {
                String query = queryTemplate + ", \"sisNumber\": \"" + barAnalysis.sisNumber + "\"" + sampleSourceField + "}";
                return String.format(
                    query,
                    barAnalysis.mid, barAnalysis.analysisTypeId, barAnalysis.experimentTypeId,
                    barAnalysis.kitId, sampleName, run.id, barAnalysis.pairend, String.join(",", fileMessages), isControlSample.getValue()
                );
            } else {
                String query = queryTemplate + sampleSourceField + "}";
                return String.format(
                    query,
                    barAnalysis.mid, barAnalysis.analysisTypeId, barAnalysis.experimentTypeId,
                    barAnalysis.kitId, sampleName, run.id, barAnalysis.pairend, String.join(",", fileMessages), isControlSample.getValue()
                );
            }
        }
    }

    /**
     * Suffix test on the sample name: "-CP" gives POSITIVE, "-CN" gives NEGATIVE, anything else
     * gives NOT. A name ending in "-CN" matches no library suffix, so such a sample also gets a
     * null libraryType.
     */
    private ControlSample determineControlSample(final String sampleName) {
        if (sampleName.endsWith("-CP")) {
            return ControlSample.POSITIVE;
        } else if (sampleName.endsWith("-CN")) {
            return ControlSample.NEGATIVE;
        } else {
            return ControlSample.NOT;
        }
    }

    /**
     * Logging calls toString, so a null parse result raises NullPointerException, which
     * createSample's catch turns into CannotCreateSampleException.
     */
    private Sample parseSampleFromResponse(final String response) throws JsonProcessingException {
        final Sample sample = Sample.parseSingleFromJson(response);
        logger.info("Sample: {}", sample.toString());
        return sample;
    }

    /**
     * Always throws. Unlike createRun, the message names only the run id, and the cause is only
     * logged.
     */
    private void logErrorAndThrowException(final NgsRun run, final Exception e) {
        logger.error("Error creating sample:", e);
        throw new CannotCreateSampleException("Cannot create sample for ngsRunId: " + run.id);
    }

    /**
     * Unchecked, which is why createSample declares no throws clause.
     */
    public static class CannotCreateSampleException extends RuntimeException {
        public CannotCreateSampleException(final String message) {
            super(message);
        }
    }

    /**
     * Raised by getNGSRun and findNGSRunsByRunRefAndSampleUserRef when a response cannot be
     * parsed.
     */
    public static class CannotFindNGSRunException extends RuntimeException {
        public CannotFindNGSRunException(final String message) {
            super(message);
        }

        public CannotFindNGSRunException(final String message, final Exception e) {
            super(message, e);
        }
    }

    /**
     * Sends several sample inputs in one mutation. Each entry must be a complete JSON object such
     * as createSampleQuery returns. They are joined with commas inside the inputs array, so two
     * inputs give [{...},{...}] and an empty list gives []. Sent once without retry, and the
     * response is parsed into a list of samples.
     */
    @Override
    public List<Sample> createSamples(final List<String> sampleInputs) throws JsonProcessingException {
        final String inputsJson = String.join(",", sampleInputs);
        final String querySamples = String.format(
            "{\"query\":\"mutation createSamples($inputs: [SampleCreateInput!]!) { createSamples(inputs: $inputs) { %s } }\"," +
                "\"variables\": {\"inputs\": [%s]}}",
            "id userRef experimentTypeId analysisTypeId kitId sgpPpiId sgaPmiId batchMidAlt files { id filename userLocalPath contentLength status downloadable contentMd5 }",
            inputsJson
        );
        final String response = graphqlService.executeRegionalizedGraphqlQueryWithoutRetry(querySamples, API_GENOMIC_DATA_GRAPHQL);
        return Sample.parseMultipleFromJson(response);
    }

    /**
     * Builds the input from sampleId and two optional dates; a date is added only when it is
     * neither null nor empty, so createSpecimen(5L, "", null) sends {"sampleId":5}. Date strings
     * go in between quotes as given. After the single call without retry, the response is checked
     * for GraphQL errors.
     */
    @Override
    public void createSpecimen(final Long sampleId, final String dateCollected, final String testDate) throws JsonProcessingException {
        String variables = String.format("\"sampleId\":%d", sampleId);
        if (dateCollected != null && !dateCollected.isEmpty()) {
            variables += String.format(", \"dateCollected\": \"%s\"", dateCollected);
        }
        if (testDate != null && !testDate.isEmpty()) {
            variables += String.format(", \"testDate\": \"%s\"", testDate);
        }
        final String createSpecimen = String.format(
            "{\"query\":\"mutation createSpecimen($input: SpecimenCreateInput!) { createSpecimen(input: $input) { id } }\"," +
                "\"variables\": {\"input\": {%s}}}",
            variables
        );

        final String response = graphqlService.executeRegionalizedGraphqlQueryWithoutRetry(createSpecimen, API_GENOMIC_DATA_GRAPHQL);
        checkNoErrorsInCreateSpecimenGraphqlResponse(response);
    }

    /**
     * Errors count only when "errors" is a non-empty array, so a missing node or an empty array
     * passes. On success, only the new id is logged and nothing is returned; the id is not checked
     * for presence.
     */
    public static void checkNoErrorsInCreateSpecimenGraphqlResponse(final String json) throws JsonProcessingException {
        JsonNode root = mapper.readTree(json);
        JsonNode errorsNode = root.path("errors");

        if (!errorsNode.isMissingNode() && errorsNode.isArray() && !errorsNode.isEmpty()) {
            throw new IllegalArgumentException("GraphQL response contains errors: " + errorsNode.toString());
        }

        JsonNode dataNode = root.path("data").path("createSpecimen").path("id");
        logger.info("Created Specimen With Id: {}", dataNode.asText());
    }

}
