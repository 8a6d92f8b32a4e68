/*
 * Converts an ADE request into a legacy Bar object. The request supplies the run's ref and
 * pairing. Each analysis becomes one BarAnalysis, with codes from its pipeline and lanes built
 * from its file names. The Bar is serialized and passed with the same client data to
 * BarAnalysisService.create. Parse errors and unknown pipelines become bad request errors before
 * anything reaches the BAR API.
 */
package com.sg2.upload.cli.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sg2.commons.lib.exceptions.SGEx_BadRequest;
import com.sg2.commons.lib.exceptions.SGEx_InternalError;
import com.sg2.upload.cli.ade.protocol.AdeRequest;
import com.sg2.upload.cli.ade.protocol.Analysis;
import com.sg2.upload.cli.ade.protocol.AnalysisDefinition;
import com.sg2.upload.cli.ade.protocol.RequestDefinition;
import com.sg2.upload.cli.createbar.CreateBarServiceImpl;
import com.sg2.upload.cli.to.Bar;
import com.sg2.upload.cli.to.BarAnalysis;
import com.sg2.upload.cli.to.BarAnalysisFiles;
import com.sg2.upload.cli.to.LocalClientData;
import com.sg2.upload.cli.user.PipelineCharacteristics;
import com.sg2.upload.cli.user.UserInfoService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Core services have no ADE endpoint: the request is rewritten as legacy run JSON and created
 * through BarAnalysisService, so both forms share one run creation (file checks, patients, POST
 * /bars/legacy). Kit, analysis type, experiment type, sequencer and pairing come from the client's
 * pipeline named by each analysis' sgaPipelineId.
 */
@Singleton
public class ADEBarAnalysisServiceImpl implements ADEBarAnalysisService {
    private static final Logger logger = LoggerFactory.getLogger(ADEBarAnalysisServiceImpl.class);
    /**
     * Unknown properties are ignored, so ADE fields with no counterpart in the protocol classes do
     * not break parsing.
     */
    private static final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final BarAnalysisService barAnalysisService;
    private final UserInfoService userInfoService;

    @Inject
    public ADEBarAnalysisServiceImpl(BarAnalysisService barAnalysisService, UserInfoService userInfoService) {
        this.barAnalysisService = barAnalysisService;
        this.userInfoService = userInfoService;
    }

    @Override
    public String create(String json, LocalClientData clientData) throws CreateBarServiceImpl.NamingConventionException {
        AdeRequest adeRequest;
        try {
            // Any IOException, malformed JSON included, becomes a SGEx_BadRequest. The parser's
            // detail goes to the log only.
            adeRequest = mapper.readValue(json, AdeRequest.class);
        } catch (IOException e) {
            logger.error("Error, ADE JSON file is incorrect: ", e);
            throw new SGEx_BadRequest("JSON file is incorrect", "Could not parse the JSON file containing the ADE request");
        }

        // The merge function keeps the first pipeline when two share an id; without it, toMap
        // would throw IllegalStateException on the duplicate key.
        Map<Long, PipelineCharacteristics> pipelines = userInfoService.getUserPipelines().stream()
                .collect(Collectors.toMap(p -> p.pipelineId, Function.identity(), (p1, p2) -> p1));

        RequestDefinition requestDefinition = adeRequest.getRequest().getDefinition();
        Bar bar = new Bar();
        bar.version = 1;
        bar.user_ref = requestDefinition.getUserRef();
        // Run-level pairing comes from the request, while each analysis takes its own pairing from
        // its pipeline, and toLanes reads the analysis value.
        bar.pairend = requestDefinition.isPairedEnd();
        bar.analyses = new ArrayList<>();

        for (Analysis analysis : adeRequest.getRequest().getAnalyses()) {
            AnalysisDefinition definition = analysis.getDefinition();
            PipelineCharacteristics pipeline = pipelines.get(definition.getSgaPipelineId());
            // One unknown pipeline aborts the whole request: analyses already converted are
            // dropped and nothing is sent.
            if (pipeline == null) {
                throw new SGEx_BadRequest("Unknown pipeline", "Pipeline " + definition.getSgaPipelineId() + " of analysis " + definition.getUserRef() + " is not available for this client");
            }
            // All analyses of a run share one sequencer; the last pipeline's code is kept.
            bar.sequencer = pipeline.sequencerCode;

            BarAnalysis barAnalysis = new BarAnalysis();
            barAnalysis.user_ref = definition.getUserRef();
            barAnalysis.patient_first_name = definition.getPatientFirstName();
            barAnalysis.patient_last_name = definition.getPatientLastName();
            // The multiplex id is the mid when present; otherwise the sample id is used.
            barAnalysis.mid = definition.getMultiplexId() != null ? definition.getMultiplexId() : definition.getSampleId();
            barAnalysis.kit = pipeline.kitCode;
            barAnalysis.analysis_type = pipeline.analysisTypeCode;
            barAnalysis.experiment_type = pipeline.experimentTypeCode;
            barAnalysis.pairend = pipeline.isPaired;
            // barAnalysis.pairend must be set before this call, because toLanes reads it to choose
            // between single files and pairs.
            barAnalysis.files = toLanes(barAnalysis, analysis);
            bar.analyses.add(barAnalysis);
        }

        String legacyJson;
        try {
            legacyJson = mapper.writeValueAsString(bar);
        } catch (JsonProcessingException e) {
            throw new SGEx_InternalError("Could not convert the ADE request to a run", e);
        }
        logger.info("ADE request {} converted to a legacy run with {} analyses", bar.user_ref, bar.analyses.size());
        // NamingConventionException from the legacy creation reaches the caller unchanged, as the
        // interface declares.
        return barAnalysisService.create(legacyJson, clientData);
    }

    /**
     * Sorted by name, the files of a paired-end analysis alternate R1, R2 per lane, so each two
     * consecutive names make one lane; otherwise (single-end, BAM) each file is its own r1.
     */
    private static List<BarAnalysisFiles> toLanes(BarAnalysis barAnalysis, Analysis analysis) {
        // Plain String ordering, so "s_L001_R1", "s_L001_R2", "s_L002_R1", "s_L002_R2" give lanes
        // (L001_R1, L001_R2) and (L002_R1, L002_R2).
        List<String> names = analysis.getFiles().stream()
                .map(f -> f.getDefinition().getName())
                .sorted()
                .collect(Collectors.toList());
        // Example: a paired analysis with 4 names gives 2 lanes, and a single-end one with 3 names
        // gives 3 r1-only lanes. An empty file list passes the check and yields no lanes.
        int step = barAnalysis.pairend ? 2 : 1;
        // With step 1 the remainder is always 0, so only paired analyses can fail here.
        if (names.size() % step != 0) {
            throw new SGEx_BadRequest("Sample reads issue", "Paired-end analysis " + barAnalysis.user_ref + " has an odd number of files");
        }
        List<BarAnalysisFiles> lanes = new ArrayList<>();
        for (int i = 0; i < names.size(); i += step) {
            BarAnalysisFiles lane = new BarAnalysisFiles();
            lane.r1 = names.get(i);
            if (barAnalysis.pairend) {
                lane.r2 = names.get(i + 1);
            }
            lanes.add(lane);
        }
        return lanes;
    }
}
