/*
 * Creates a sequencing run from a request given in one of two input shapes, and registers
 * everything that hangs off the run. Both paths first reduce the input to a BarLegacy with
 * resolved kit, experiment type, pipeline and solution ids, and check upload limits. They then
 * create the run, its batch analysis, patients, samples and the analyses that tie samples to
 * pipelines. The ADE path also builds analysis groups from the request topology, and both paths
 * then start the batch analysis and store the result locally. The AdeRequest passed in carries the
 * batch analysis, samples, patients and per-sample maps between steps, and patientMap caches
 * patients by reference.
 */
package com.sg2.upload.cli.gen2.createrun;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sg2.upload.cli.account.AccountManager;
import com.sg2.upload.cli.account.UserClientAccount;
import com.sg2.upload.cli.ade.protocol.AdeRequest;
import com.sg2.upload.cli.ade.protocol.BatchContext;
import com.sg2.upload.cli.ade.protocol.FileDefinition;
import com.sg2.upload.cli.ade.protocol.SampleContext;
import com.sg2.upload.cli.ade.protocol.Topology;
import com.sg2.upload.cli.gen2.createrun.serialnumber.SerialNumberErpValidator;
import com.sg2.upload.cli.gen2.createrun.serialnumber.SerialNumberFormatValidator;
import com.sg2.upload.cli.gen2.domain.Analysis;
import com.sg2.upload.cli.gen2.domain.BarLegacy;
import com.sg2.upload.cli.gen2.domain.BarLegacyAnalysis;
import com.sg2.upload.cli.gen2.domain.BatchAnalysis;
import com.sg2.upload.cli.gen2.domain.BatchAnalysisWithSamples;
import com.sg2.upload.cli.gen2.domain.ExperimentType;
import com.sg2.upload.cli.gen2.domain.Group;
import com.sg2.upload.cli.gen2.domain.GroupRelation;
import com.sg2.upload.cli.gen2.domain.GroupType;
import com.sg2.upload.cli.gen2.domain.Kit;
import com.sg2.upload.cli.gen2.domain.NgsRun;
import com.sg2.upload.cli.gen2.domain.Patient;
import com.sg2.upload.cli.gen2.domain.Pipeline;
import com.sg2.upload.cli.gen2.domain.Sample;
import com.sg2.upload.cli.gen2.domain.Sequencer;
import com.sg2.upload.cli.gen2.domain.SgacltPipeline;
import com.sg2.upload.cli.gen2.featuretoggle.FeatureToggleService;
import com.sg2.upload.cli.gen2.security.TokenProvider;
import com.sg2.upload.cli.gen2.services.AccountService;
import com.sg2.upload.cli.gen2.services.AnalysisMgmtService;
import com.sg2.upload.cli.gen2.services.AnalysisMgmtServiceImpl;
import com.sg2.upload.cli.gen2.services.Gen2PatientService;
import com.sg2.upload.cli.gen2.services.GenomicDataService;
import com.sg2.upload.cli.gen2.services.GenomicDataServiceImpl;
import com.sg2.upload.cli.gen2.services.OrderService;
import com.sg2.upload.cli.gen2.services.PatientDiseaseService;
import com.sg2.upload.cli.gen2.services.ProductService;
import com.sg2.upload.cli.to.LocalClientData;
import com.sg2.upload.cli.tools.Console;
import com.sg2.upload.cli.user.UserInfoService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Flux;
import reactor.core.scheduler.Schedulers;

/**
 * Each collaborator is injected once through the constructor and held in a final field. The only
 * mutable state is patientMap, which no method here clears, so a patient ref already seen by an
 * earlier create call on the same instance reuses that cached patient.
 */
public class Gen2CreateRunServiceImpl implements Gen2CreateRunService {
    public static final int PATIENT_REF_LIMIT = 70;
    private static final Logger logger = LoggerFactory.getLogger(Gen2CreateRunServiceImpl.class);
    /**
     * Used only to read legacy JSON; ignoring unknown properties lets input that carries extra
     * fields still deserialize into BarLegacy instead of failing.
     */
    private static final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    
    /**
     * Compared against an analysis's resolved kitId in isSerialNumberRequired; only analyses with
     * this kit and a bundle solution type need a serial number.
     */
    private static final Long SG_BUNDLED_SOLUTION_KIT_ID = 909000L;
    /**
     * Runs on this sequencer id may give an ADE analysis fewer than two files.
     */
    private static final Long VCF_SEQUENCER_ID = 2006000L;
    /**
     * A second set of sequencer ids that getBarLegacy exempts from the two-file minimum.
     */
    private static final Set<Long> ION_SEQUENCER_IDS = new HashSet<>(Arrays.asList(1006000L, 1106000L, 1706000L));
    // todo add to our configuration? or just let the back react with the default ??
    private static final Long[] TERTIARY_ONLY_PIPELINE_IDS = {7211L, 7212L};

    private final static ObjectMapper objectMapper = new ObjectMapper();
    final AccountManager accountManager;
    final GenomicDataService genomicDataService;
    final AnalysisMgmtService analysisMgmtService;
    final Gen2PatientService patientService;
    final ProductService productService;
    final UserInfoService userInfoService;
    final SerialNumberErpValidator serialNumberErpValidator;
    private final FeatureToggleService toggleService;
    private final TokenProvider tokenProvider;
    private final AccountService accountService;
    private final OrderService orderService;
    private final PatientDiseaseService patientDiseaseService;

    /**
     * Patients keyed by patient ref, meaning the explicit patient_ref or else the normalized
     * user_ref. computeIfAbsent in createPatientsAndSamples fills it so analyses sharing a ref
     * share one patient, and the same keys are used afterwards to find each created sample's
     * patient.
     */
    ConcurrentHashMap<String, Patient> patientMap = new ConcurrentHashMap<>();

    /**
     * The constructor only stores its arguments and makes no remote calls.
     */
    @Inject
    public Gen2CreateRunServiceImpl(AccountManager accountManager, GenomicDataService genomicDataService, AnalysisMgmtService analysisMgmtService, Gen2PatientService patientService, ProductService productService,
                                    SerialNumberErpValidator serialNumberErpValidator, FeatureToggleService toggleService, TokenProvider tokenProvider, UserInfoService userInfoService, AccountService accountService, OrderService orderService, PatientDiseaseService patientDiseaseService) {
        this.accountManager = accountManager;
        this.genomicDataService = genomicDataService;
        this.analysisMgmtService = analysisMgmtService;
        this.patientService = patientService;
        this.productService = productService;
        this.userInfoService = userInfoService;
        this.serialNumberErpValidator = serialNumberErpValidator;
        this.toggleService = toggleService;
        this.tokenProvider = tokenProvider;
        this.accountService = accountService;
        this.orderService = orderService;
        this.patientDiseaseService = patientDiseaseService;
    }

    /**
     * Normalize user_ref by removing known role suffixes like (D, DW, W, R, N, T, CN, CP, etc.)
     * Example: "sample01-X2-U6-DW" -> "sample01-X2-U6"
     *
     * @param userRef sample user_ref
     * @return patient ref (normalized user_ref)
     */
    protected static String normalizePatientRef(String userRef) {
        // Strips at most one suffix, ignoring case, and only when it follows a dash at the very
        // end. For example "P7-lib1" gives "P7", "P7-dw" gives "P7", "P7-T-R" gives "P7-T" because
        // only the last suffix goes, and "P7T" stays unchanged. Patient lookup and group naming
        // both use this, so samples "P7-T" and "P7-N" land on the same patient and group.
        return userRef.replaceAll("(?i)-(T|R|N|D|W|DW|CP|CN|lib1|lib2)$", "");
    }

    /**
     * Both conditions must hold: the bundled kit id and the bundle solution type. Calling equals
     * on the constants makes a null kitId or solutionType simply yield false.
     */
    private static boolean isSerialNumberRequired(BarLegacyAnalysis analysis) {
        return SG_BUNDLED_SOLUTION_KIT_ID.equals(analysis.kitId) &&
               SgacltPipeline.SgacltPipelineSolutionTypeEnum.BUNDLE_SOLUTION.equals(analysis.solutionType);
    }

    @Override
    public long create(AdeRequest context, String json, Console console) throws IOException, AnalysisMgmtServiceImpl.AnalysisMgmtServiceException, GenomicDataServiceImpl.GenomicDataServiceException {
        UserClientAccount userClientAccount = accountManager.currentAccount();
        LocalClientData clientData = userClientAccount.clientData;
        // Gen2CreateRunValidator decides the shape from the raw JSON. The legacy path parses that
        // JSON itself, while the ADE path ignores it and reads the AdeRequest. Any other format
        // ends in UnknownJsonFormatException before anything is created.
        switch (Gen2CreateRunValidator.getFormat(json)) {
            case Legacy:
                return handleLegacyFormat(context, json, clientData, console);
            case ADE:
                return  handleADEFormat(context, clientData, console);
            default:
                throw new UnknownJsonFormatException("Unknown JSON input format");
        }
    }

    /**
     * Order matters here: the run must exist before its batch analysis, samples need the batch
     * context, analyses need the created samples, and groups need analysis ids. No step here
     * undoes an earlier one if a later step throws, and startBatchAnalysis is reached only after
     * every earlier step has succeeded.
     */
    private long handleADEFormat(AdeRequest context, LocalClientData clientData, Console console) throws IOException, GenomicDataServiceImpl.GenomicDataServiceException, AnalysisMgmtServiceImpl.AnalysisMgmtServiceException {
        logger.info("...");

        // Converting to BarLegacy lets the ADE path reuse the run, sample and analysis steps of
        // the legacy path. It also resolves pipeline ids and can throw before the run is created.
        BarLegacy barLegacy = getBarLegacy(context);

        // check upload limits
        UploadLimitChecker.checkUploadLimit(barLegacy);

        logger.info("Creating NgsRun from ADE format: {}", barLegacy);
        NgsRun run = createNgsRun(barLegacy);
        BatchContext batchContext = new BatchContext(run, createBatchAnalysis(run, console));
        // The context keeps the batch analysis alongside the samples and maps that
        // createPatientsAndSamples adds to it.
        context.setBatchAnalysis(batchContext.getBatchAnalysis());

        createPatientsAndSamples(barLegacy, batchContext, console, context);

        // Built only after createPatientsAndSamples, since it takes the samples, patients and
        // per-sample maps that call put into the context.
        SampleContext sampleContext = new SampleContext(context.getSamples(), context.getPatients(), context.getAnalyses(), context.getSampleIdToPipelineId(), context.getSampleIdToSerialNumber(), context.getSampleIdToAnalysisResult());
        logger.info("=== Platform Services: Patients and samples successfully created. Total: {}", context.getSamples().size());
        // The returned analyses are kept because group relations are built from their ids.
        List<Analysis> analyses = attachSamplesAndAnalyses(sampleContext, batchContext, barLegacy);

        // Keyed by each sample's batch MID. Collectors.toMap would throw on a repeated key, so the
        // merge function keeps the first sample and logs the clash; two samples with MID "A01"
        // keep whichever comes first in the context's list.
        Map<String, Sample> midSampleMap = context.getSamples().stream().collect(Collectors.toMap(Sample::getBatchMidAlt, sample -> sample, (existing, duplicate) -> {
            logger.warn("Duplicate MID found for samples {} and {}. Keeping first.", existing.getId(), duplicate.getId());
            return existing;
        }));
        logger.info("=== midSampleMap ===");
        logger.info("{}", midSampleMap);

        // The same MID map is built again with a silent keep-first merge, so that topology
        // references given as sample ids can be resolved to the created samples.
        createAnalysisGroupsIfNeeded(context, analyses, context.getSamples().stream().collect(Collectors.toMap(Sample::getBatchMidAlt, sample -> sample, (a, b) -> a)));

        // ADE requests pass the definition's pipeline parameters; the legacy path passes an empty
        // map.
        analysisMgmtService.startBatchAnalysis(batchContext.getBatchAnalysis(), context.getRequest().getDefinition().getPipelineParameters());

        // Samples are listed again from the service after creation, so the stored copy holds the
        // run's samples as the service now returns them.
        accountManager.storeUploadBarDataLocally(composeBatchAnalysisWithSamples(batchContext.getBatchAnalysis(), batchContext.getRun()));

        console.info("Run successfully created with id " + run.id);
        return run.id;
    }

    /**
     * Builds the BarLegacy field by field from the ADE definition: run-level pairing, sequencer id
     * and user ref, then one BarLegacyAnalysis per ADE analysis. For each analysis it looks up the
     * pipeline by id and the client's pipeline for the token's client, which supply kit,
     * experiment type, analysis type, solution type and sgapip id. A file-count failure throws
     * here, before the run is created.
     */
    private BarLegacy getBarLegacy(AdeRequest adeRequest) {
        var barLegacy = new BarLegacy();
        barLegacy.pairend = adeRequest.getRequest().getDefinition().isPairedEnd();
        barLegacy.sequencerId = adeRequest.getRequest().getDefinition().getSequencerId();
        barLegacy.user_ref = adeRequest.getRequest().getDefinition().getUserRef();
        List<BarLegacyAnalysis> analyses = new ArrayList<>();
        for (var adeAnalysisMessage : adeRequest.getRequest().getAnalyses()) {
            var barLegacyAnalysis = new BarLegacyAnalysis();
            barLegacyAnalysis.user_ref = adeAnalysisMessage.getDefinition().getUserRef();
            barLegacyAnalysis.patient_ref = adeAnalysisMessage.getDefinition().getPatientRef();
            barLegacyAnalysis.mid = adeAnalysisMessage.getDefinition().getSampleId();
            List<FileDefinition> files = adeAnalysisMessage.getFiles();
            // Only file names are kept from each FileDefinition.
            barLegacyAnalysis.files = files.stream().map(file -> file.getDefinition().getName()).collect(Collectors.toList());

            // Fewer than two files is allowed only for VCF_SEQUENCER_ID and the ids in
            // ION_SEQUENCER_IDS. For example one file on sequencer 1006000 passes, while one file
            // on an id outside those throws IllegalArgumentException.
            if (barLegacyAnalysis.files.size() < 2 && !barLegacy.sequencerId.equals(VCF_SEQUENCER_ID) && !ION_SEQUENCER_IDS.contains(barLegacy.sequencerId)) {
                throw new IllegalArgumentException("Not enough files provided. At least 2 files are required.");
            }
            // More than two files is accepted and only logged.
            if (barLegacyAnalysis.files.size() > 2) {
                logger.info("Multi-lane analysis detected. Number of files: {}", files.size());
            }

            // A null or empty BDS number leaves bdsNumber unset, which the serial-number check
            // later counts as not provided.
            if (adeAnalysisMessage.getDefinition().getBdsNumber() != null && !adeAnalysisMessage.getDefinition().getBdsNumber().isEmpty()) {
                logger.info("*** Serial Number: " + adeAnalysisMessage.getDefinition().getBdsNumber());
                barLegacyAnalysis.bdsNumber = adeAnalysisMessage.getDefinition().getBdsNumber();
            }

            // The same rule holds for the SIS number: blank values are not copied.
            if (adeAnalysisMessage.getDefinition().getSisNumber() != null && !adeAnalysisMessage.getDefinition().getSisNumber().isEmpty()) {
                logger.info("*** SIS Number: " + adeAnalysisMessage.getDefinition().getSisNumber());
                barLegacyAnalysis.sisNumber = adeAnalysisMessage.getDefinition().getSisNumber();
            }
            var matchingPipeline = productService.getPipelineById(adeAnalysisMessage.getDefinition().getSgaPipelineId());
            logger.info("=== Matching Pipeline ===");
            logger.info("{}", matchingPipeline);
            // The client id comes from the current token and is read again for each analysis. The
            // client pipeline gives the solution type and sgapip id, which later decide
            // serial-number and tertiary-only handling.
            Long clientId = tokenProvider.getTokenInfo().getClientId();
            SgacltPipeline sgacltPipeline = accountService.loadClientPipeline(clientId, matchingPipeline.id);

            barLegacyAnalysis.experimentTypeId = matchingPipeline.experimentTypeId;
            barLegacyAnalysis.analysisTypeId = matchingPipeline.analysisTypeId;
            barLegacyAnalysis.kitId = matchingPipeline.kitId;
            barLegacyAnalysis.solutionType = sgacltPipeline.solutionType;
            barLegacyAnalysis.sgaPipId = sgacltPipeline.getSgapipId();
            // A sample type id absent from SAMPLE_TYPE_MAP gives a null sampleSource rather than
            // an error.
            barLegacyAnalysis.sampleSource = SampleTypes.SAMPLE_TYPE_MAP.get(adeAnalysisMessage.getDefinition().getSampleTypeId());
            barLegacyAnalysis.orderId = adeAnalysisMessage.getDefinition().getOrderId();
            barLegacyAnalysis.hpoIds = adeAnalysisMessage.getDefinition().getHpoIds();
            barLegacyAnalysis.geneFilterId = adeAnalysisMessage.getDefinition().getGeneFilterId();
            barLegacyAnalysis.virtualPanelId = adeAnalysisMessage.getDefinition().getVirtualPanelId();
            barLegacyAnalysis.patientLock = adeAnalysisMessage.getDefinition().isPatientLock();
            barLegacyAnalysis.diseaseIds = adeAnalysisMessage.getDefinition().getDiseasesIds();
            barLegacyAnalysis.testDate = adeAnalysisMessage.getDefinition().getTestDate();
            barLegacyAnalysis.dateCollected = adeAnalysisMessage.getDefinition().getDateCollected();
            barLegacyAnalysis.patient_first_name = adeAnalysisMessage.getDefinition().getPatientFirstName();
            barLegacyAnalysis.patient_last_name = adeAnalysisMessage.getDefinition().getPatientLastName();
            barLegacyAnalysis.patientDOB = adeAnalysisMessage.getDefinition().getPatientDOB();
            barLegacyAnalysis.patientGender = adeAnalysisMessage.getDefinition().getPatientGender();
            // Pairing is set once for the run in the ADE definition, so every analysis gets the
            // same value.
            barLegacyAnalysis.pairend = adeRequest.getRequest().getDefinition().isPairedEnd();

            analyses.add(barLegacyAnalysis);
        }
        barLegacy.analyses = analyses;
        return barLegacy;
    }

    /**
     * Each topology that has a type forms its own set of groups. The group list is built fresh per
     * topology, so one ref that appears in two topologies yields two separate groups.
     */
    private void createAnalysisGroupsIfNeeded(AdeRequest adeRequest, List<Analysis> analyses, Map<String, Sample> midToSampleMap) throws AnalysisMgmtServiceImpl.AnalysisMgmtServiceException {
        List<Topology> tops = adeRequest.getRequest().getTopology();
        for (Topology topology : tops) {
            GroupType groupType = getGroupType(topology);
            if (groupType == GroupType.NONE) {
                // topologies without a type don't form a group
                continue;
            }
            // Each reference's sample id is the batch MID that the map is keyed by.
            List<String> sampleIds = topology.getReferences().stream().map(ref -> ref.getAnalysisReference().getSampleId()).collect(Collectors.toList());
            List<Sample> samples = sampleIds.stream().map(midToSampleMap::get).collect(Collectors.toList());

            List<Group> groups = createGroupsForSamples(samples, groupType, analyses);
            saveGroupsInDatabase(groups);
        }
    }

    /**
     * A null type means no group. Otherwise the name is uppercased and matched with valueOf, so
     * "tumor_normal" becomes TUMOR_NORMAL, while a name with no matching constant throws
     * IllegalArgumentException out of create.
     */
    private GroupType getGroupType(Topology topology) {
        String groupTypeStr = topology.getDefinition().getType();
        logger.info("Type: {}", groupTypeStr);
        if (groupTypeStr == null) {
            return GroupType.NONE;
        }
        String groupTypeStrUpperCase = groupTypeStr.toUpperCase();
        GroupType groupType = GroupType.valueOf(groupTypeStrUpperCase);
        logger.info("GroupType: {}", groupType);
        return groupType;
    }

    /**
     * Samples are bucketed by normalized user ref, so "P1-T" and "P1-N" go to group "P1" with
     * roles TUMOR and NORMAL. A group type without a branch here still gets a group, but with no
     * relations, and saveGroupsInDatabase then skips it.
     */
    private List<Group> createGroupsForSamples(List<Sample> samples, GroupType groupType, List<Analysis> analyses) {
        List<Group> groups = new ArrayList<>();

        for (Sample sample : samples) {
            String groupRef = normalizePatientRef(sample.getUserRef());
            logger.info("Group ref extracted: {}", groupRef);

            Group group = findOrCreateGroup(groups, groupRef, groupType);

            switch (groupType) {
                case TUMOR_NORMAL:
                case TUMORNORMAL:
                    addRelationForTumorNormal(analyses, sample, group);
                    break;
                case MYS:
                    addRelationForMYS(analyses, sample, group);
                    break;
                case MULTILIBRARY:
                    addRelationForMultilibrary(analyses, sample, group);
                    break;
                case MODULAR:
                    addRelationForModular(analyses, sample, group);
                    break;
                default:
                    logger.warn("Unsupported group type: {}", groupType);
                    break;
            }
        }

        return groups;
    }

    private void addRelationForMultilibrary(List<Analysis> analyses, Sample sample, Group group) {
        // For MULTILIBRARY type, determine library role from userRef suffix
        // Library 1: suffix "-lib1", Library 2: suffix "-lib2"
        logger.info("MultiLibrary group type for user ref: {}", sample.getUserRef());
        // Suffix checks ignore case, so "P1-LIB2" is LIB2. A sample with neither suffix throws
        // CreateRunException, which stops create before the batch analysis is started.
        if (sample.getUserRef().toLowerCase().endsWith("-lib1")) {
            addRelationToGroup(analyses, sample, group, "LIB1");
        } else if (sample.getUserRef().toLowerCase().endsWith("-lib2")) {
            addRelationToGroup(analyses, sample, group, "LIB2");
        } else {
            String message = "Cannot determine library role for user ref: " + sample.getUserRef() + ". Expected suffixes: -lib1, -lib2";
            logger.warn(message);
            throw new CreateRunException(message);
        }
    }

    /**
     * Searches linearly by user ref. When nothing matches, createNewGroup appends the new group to
     * the same list, so later samples with that ref find it.
     */
    private Group findOrCreateGroup(List<Group> groups, String groupRef, GroupType groupType) {
        return groups.stream()
                .filter(g -> g.getUserRef().equals(groupRef))
                .findFirst()
                .orElseGet(() -> createNewGroup(groups, groupRef, groupType));
    }

    /**
     * Adding to the list first is what makes the group visible to later findOrCreateGroup calls.
     * User ref and description are both the normalized ref.
     */
    private Group createNewGroup(List<Group> groups, String groupRef, GroupType groupType) {
        Group group = new Group();
        groups.add(group);
        group.setUserRef(groupRef);
        group.setDescription(groupRef);
        group.setRelations(new ArrayList<>());
        group.setType(groupType.getValue());
        return group;
    }

    private void addRelationForTumorNormal(List<Analysis> analyses, Sample sample, Group group) {
        logger.info("Tumor/Normal group type for user ref: {}", sample.getUserRef());
        // The check is case-sensitive and has only two outcomes: "P1-T" is TUMOR, while "P1-t",
        // "P1-N" or no suffix at all give NORMAL.
        String role = sample.getUserRef().endsWith("-T") ? "TUMOR" : "NORMAL";
        addRelationToGroup(analyses, sample, group, role);
    }

    private void addRelationForMYS(List<Analysis> analyses, Sample sample, Group group) {
        logger.info("RNA/DNA(MYS) group type for user ref: {}", sample.getUserRef());
        // This check is case-sensitive as well: only a "-R" ending gives RNA, and every other user
        // ref is DNA.
        String role = sample.getUserRef().endsWith("-R") ? "RNA" : "DNA";
        addRelationToGroup(analyses, sample, group, role);
    }

    private void addRelationForModular(List<Analysis> analyses, Sample sample, Group group) {
        logger.info("Modular group type for user ref: {}", sample.getUserRef());
        String role;
        // Lowercasing first makes "-R" and "-r" both match. A "-dw" ending cannot also end in "-w"
        // or "-d", so each accepted ref maps to exactly one role, and any other ending throws
        // CreateRunException.
        String userRef = sample.getUserRef().toLowerCase();
        if (userRef.endsWith("-r")) {
            role = "RNA";
        } else if (userRef.endsWith("-dw")) {
            role = "DNA_WGS";
        } else if (userRef.endsWith("-w")) {
            role = "WGS";
        } else if (userRef.endsWith("-d")) {
            role = "DNA";
        } else {
            String message = "Cannot determine role for user ref: " + sample.getUserRef() + ". Expected suffixes: -D, -DW, -W, -R";
            logger.warn(message);
            throw new CreateRunException(message);
        }
        addRelationToGroup(analyses, sample, group, role);
    }

    /**
     * A group needs at least two relations to be created; one with fewer is logged and skipped,
     * not treated as an error. Each remaining group is one createAnalysisGroup call, and a failure
     * there stops the loop with the later groups unsaved.
     */
    private void saveGroupsInDatabase(List<Group> groups) throws AnalysisMgmtServiceImpl.AnalysisMgmtServiceException {
        logger.info("Saving {} groups in db...", groups.size());
        for (Group group : groups) {
            logger.info("Saving group in db: {}", group);
            if (group.getRelations().size() < 2) {
                logger.warn("Skipping group with less than 2 relations: {}", group);
                // TODO: throw unsupported group scenario exception
                continue;
            }
            analysisMgmtService.createAnalysisGroup(group);
        }
    }

    /**
     * Links the sample to the first analysis whose sample id equals the sample's id, and marks
     * every relation as not affected. A sample without an analysis throws IllegalStateException.
     */
    private void addRelationToGroup(List<Analysis> analyses, Sample sample, Group group, String role) {
        var optionalAnalysis = analyses.stream().filter(analysis -> analysis.getSampleId().equals(sample.getId())).findFirst();
        if (optionalAnalysis.isPresent()) {
            GroupRelation relation = new GroupRelation();
            relation.setAnalysisId(optionalAnalysis.get().getId());
            relation.setAffected(false);
            relation.setRole(role);
            logger.info("   - Adding relation: " + relation + " to group: " + group.getUserRef() + " role: " + role);
            group.getRelations().add(relation);
        } else {
            throw new IllegalStateException("No matching analysis found for sample id: " + sample.getId());
        }
    }

    /**
     * Enrichment runs before anything is created, so an unknown sequencer, kit, experiment type or
     * pipeline fails without leaving a run behind. Unlike the ADE path, no groups are built and
     * the batch analysis starts with no pipeline parameters.
     */
    private long handleLegacyFormat(AdeRequest context, String json, LocalClientData clientData, Console console) throws IOException, GenomicDataServiceImpl.GenomicDataServiceException, AnalysisMgmtServiceImpl.AnalysisMgmtServiceException {
        console.info("Creating run from legacy format...");
        BarLegacy enrichedBarLegacy = enrichAndValidateBar(deserializeBarLegacy(json));

        // check upload limits
        UploadLimitChecker.checkUploadLimit(enrichedBarLegacy);


        NgsRun run = createNgsRun(enrichedBarLegacy);
        BatchContext batchContext = new BatchContext(run, createBatchAnalysis(run, console));
        context.setBatchAnalysis(batchContext.getBatchAnalysis());
        createPatientsAndSamples(enrichedBarLegacy, batchContext, console, context);
        logger.info("=== Core Services: Patients and samples successfully created. Total: {}", context.getSamples().size());
        SampleContext sampleContext = new SampleContext(context.getSamples(), context.getPatients(), context.getAnalyses(), context.getSampleIdToPipelineId(), context.getSampleIdToSerialNumber(), context.getSampleIdToAnalysisResult());
        attachSamplesAndAnalyses(sampleContext, batchContext, enrichedBarLegacy);
        analysisMgmtService.startBatchAnalysis(batchContext.getBatchAnalysis(), Collections.emptyMap());
        accountManager.storeUploadBarDataLocally(composeBatchAnalysisWithSamples(batchContext.getBatchAnalysis(), batchContext.getRun()));

        console.info("Run successfully created with id " + run.id);

        return run.id;
    }

    /**
     * Sequencers are loaded once per request, but kits, experiment types and pipelines are loaded
     * again for each analysis inside enrichAndValidateAnalysis. The returned BarLegacy is a new
     * object with the resolved sequencer id, while the analyses in it are the input objects
     * updated in place.
     */
    private BarLegacy enrichAndValidateBar(BarLegacy bar) {
        logger.info("Validating bar: {}", bar);
        List<Sequencer> sequencers = productService.loadSequencers();
        Sequencer sequencer = findMatchingSequencer(bar.sequencer, sequencers);
        List<BarLegacyAnalysis> enrichedAnalyses = bar.analyses.stream()
                .map(analysis -> enrichAndValidateAnalysis(analysis, sequencer)).collect(Collectors.toList());
        return new BarLegacy(bar.version,
                bar.user_ref,
                bar.sequencer,
                sequencer.id,
                bar.pairend,
                enrichedAnalyses
        );
    }

    /**
     * Resolves the codes to product objects, picks the first matching active pipeline, then asks
     * for the client's pipeline to get the solution type and sgapip id. Each find step without a
     * match throws CreateRunException.
     */
    private BarLegacyAnalysis enrichAndValidateAnalysis(BarLegacyAnalysis analysis, Sequencer sequencer) {
        Kit kit = findMatchingKit(analysis.kit, productService.loadKits());
        ExperimentType experimentType = findMatchingExperimentType(analysis.experimentType, productService.loadExperimentTypes());
        logger.info("Finding matching pipeline for analysis: {}", analysis);
        Pipeline matchingPipeline = findMatchingPipeline(sequencer, kit, experimentType, analysis, productService.loadPipelines());
        logger.info("Found matching pipeline: {}", matchingPipeline);
        logger.info("Finding solution type for analysis: {}", analysis);
        Long clientId = tokenProvider.getTokenInfo().getClientId();
        SgacltPipeline sgacltPipeline = accountService.loadClientPipeline(clientId, matchingPipeline.id);
        logger.info("Found matching sgaclt pipeline: {}", sgacltPipeline);
        // Codes and every other field from the input are kept alongside the ids resolved from the
        // matched pipeline. The solution type and sgapip id come from the client pipeline.
        analysis.analysisTypeId = matchingPipeline.analysisTypeId;
        analysis.experimentTypeId = matchingPipeline.experimentTypeId;
        analysis.kitId = matchingPipeline.kitId;
        analysis.solutionType = sgacltPipeline.getSolutionType();
        analysis.sgaPipId = sgacltPipeline.sgapipId;
        return analysis;
    }

    /**
     * Serial numbers are checked only when the feature toggle is on; otherwise an empty serial map
     * goes to addAnalyses. The pipeline map comes from the sample context, which was filled while
     * the samples were created.
     */
    private List<Analysis> attachSamplesAndAnalyses(SampleContext sampleContext, BatchContext batchContext, BarLegacy barLegacy) throws IOException, AnalysisMgmtServiceImpl.AnalysisMgmtServiceException {
        logger.info("Attaching samples and analyses...");
        List<Sample> samples = genomicDataService.listSamples(batchContext.getRun());

        // Create a map of sample IDs to their corresponding product IDs
        logger.info("Mapping sample IDs to product IDs...");
        final Map<Long, Long> sampleProductIds = sampleContext.getSampleIdToPipelineId();
        Map<Long, String> sampleSerialNumbersWithIDTKit = new HashMap<>();
        if (toggleService.isSerialNumberFeatureToggleActivated()) {
            logger.info("Serial Number feature toggle is activated");
            logger.info("=== BarLegacy ===");
            logger.info("{}", barLegacy);

            // Check bundle solutions with Serial numbers
            long requiredSerialNumberCount = barLegacy.analyses.stream().filter(Gen2CreateRunServiceImpl::isSerialNumberRequired).count();
            logger.info("requiredSerialNumberCount: {}", requiredSerialNumberCount);

            long providedSerialNumberCount = barLegacy.analyses.stream().filter(analysis -> isSerialNumberRequired(analysis) && analysis.bdsNumber != null).count();
            logger.info("providedSerialNumberCount: {}", providedSerialNumberCount);

            // Example: three analyses need a serial number and two carry a bdsNumber, so 3 > 2 and
            // creation stops with a message that names both counts.
            if (requiredSerialNumberCount > providedSerialNumberCount) {
                throw new CreateRunException(
                        "Analysis with bundle solutions produced by Acme Biotech should have a Serial number provided. " +
                                "Analysis with Serial numbers: " + providedSerialNumberCount + ", Expected: " + requiredSerialNumberCount);
            }

            // Maps each required analysis to the id of the first sample with the same user_ref.
            // Two required analyses resolving to one sample make toMap throw
            // IllegalStateException. Every required analysis has a bdsNumber here, since only
            // those are counted above.
            sampleSerialNumbersWithIDTKit = barLegacy.analyses.stream()
                    .filter(Gen2CreateRunServiceImpl::isSerialNumberRequired).collect(Collectors.toMap(
                            analysis -> samples.stream().filter(sample -> sample.getUserRef().equals(analysis.user_ref)).findFirst()
                                    .orElseThrow(() -> new CreateRunException("No sample found for user ref: " + analysis.user_ref)).getId(),
                            analysis -> analysis.bdsNumber));

            logger.info("=== Sample Serial Numbers ===");
            logger.info("Map of sample IDs to serial numbers size: {}", sampleSerialNumbersWithIDTKit.size());

            // Iterate over the map and print each entry
            sampleSerialNumbersWithIDTKit.forEach((sampleId, serialNumber) -> {
                logger.info("Sample ID: {}, Serial Number: {}", sampleId, serialNumber);
            });

            // Throw exception if any sample has invalid serial number
            if (sampleSerialNumbersWithIDTKit.values().stream().anyMatch(sn -> sn == null || sn.isEmpty())) {
                throw new CreateRunException("At least one sample has an invalid Serial number");
            }

            //validate Bds number
            logger.info("Validating Serial Numbers...");
            // Each number is then checked for format by SerialNumberFormatValidator, after the
            // count and blank checks have passed.
            sampleSerialNumbersWithIDTKit.forEach((sampleId, bdsNumber) ->
                    SerialNumberFormatValidator.validateBdsNumber(bdsNumber));
            logger.info("Serial Numbers Validation successful");
        }

        logger.info("Creating analyses...");
        // sampleProductIds maps sample id to pipeline id, and the serial map maps sample id to BDS
        // number.
        List<Analysis> analyses = analysisMgmtService.addAnalyses(batchContext.getBatchAnalysis(), sampleProductIds, sampleSerialNumbersWithIDTKit);
        logger.info("=== Analyses successfully created. Total: {} ===", analyses.size());
        // Keys are sample ids, so a second analysis for the same sample replaces the first in the
        // context's result map.
        analyses.forEach(a -> sampleContext.getSampleIdToAnalysisResult().put(a.getSampleId(), a));
        return analyses;
    }

    /**
     * The parameter named bar is the batch analysis; the samples are fetched fresh for the run.
     */
    private BatchAnalysisWithSamples composeBatchAnalysisWithSamples(BatchAnalysis bar, NgsRun run) throws IOException {
        BatchAnalysisWithSamples batchAnalysisWithSamples = new BatchAnalysisWithSamples();
        batchAnalysisWithSamples.setBatchAnalysis(bar);
        batchAnalysisWithSamples.setSamples(genomicDataService.listSamples(run));
        return batchAnalysisWithSamples;
    }


    /**
     * Returns the first sequencer whose code equals the requested code; no match throws
     * CreateRunException naming that code.
     */
    private Sequencer findMatchingSequencer(String sequencerCode, List<Sequencer> sequencers) {
        return sequencers.stream()
                .filter(sequencer -> sequencer.code.equals(sequencerCode))
                .findFirst()
                .orElseThrow(() -> new CreateRunException("No sequencer found for requested sequencer: " + sequencerCode));
    }

    /**
     * Uses the same first-match-by-code rule as findMatchingSequencer.
     */
    private ExperimentType findMatchingExperimentType(String experimentTypeCode, List<ExperimentType> experimentTypes) {
        return experimentTypes.stream()
                .filter(experimentType -> experimentType.code.equals(experimentTypeCode))
                .findFirst()
                .orElseThrow(() -> new CreateRunException("No experiment type found for requested experiment type: " + experimentTypeCode));
    }

    /**
     * Uses the same first-match-by-code rule for kits.
     */
    private Kit findMatchingKit(String kitCode, List<Kit> kits) {
        return kits.stream()
                .filter(kit -> kit.code.equals(kitCode))
                .findFirst()
                .orElseThrow(() -> new CreateRunException("No kit found for requested kit code: " + kitCode));
    }

    /**
     * List order decides between several matching pipelines, since the first one wins.
     */
    private Pipeline findMatchingPipeline(Sequencer sequencer,
                                          Kit kit,
                                          ExperimentType experimentType,
                                          BarLegacyAnalysis analysis,
                                          List<Pipeline> clientPipelines) {
        logger.info("=== Finding pipeline for sequencer: {}, kit: {}, experimentType: {}, analysis: {} ===", sequencer.id, kit.id, experimentType.id, analysis);
        return clientPipelines.stream()
                .filter(pipeline -> doesAnalysisMatchPipeline(sequencer, kit, experimentType, analysis, pipeline))
                .findFirst()
                .orElseThrow(() -> new CreateRunException("No pipeline found for requested analysis: " + analysis));
    }

    private boolean doesAnalysisMatchPipeline(Sequencer sequencer,
                                              Kit kit,
                                              ExperimentType experimentType,
                                              BarLegacyAnalysis barAnalysis,
                                              Pipeline pipeline) {
        // A pipeline matches when its sequencer, experiment type and kit ids are equal and the
        // analysis type equals either its gene panel or its dg name. It must also have active
        // exactly TRUE, so a null active counts as inactive.
        return pipeline.sequencerId.equals(sequencer.id)
                && (pipeline.genePanel.equals(barAnalysis.analysis_type)
                || pipeline.dgName.equals(barAnalysis.analysis_type))
                && pipeline.experimentTypeId.equals(experimentType.id)
                && pipeline.kitId.equals(kit.id)
                && Boolean.TRUE.equals(pipeline.active);
    }

    private BarLegacy deserializeBarLegacy(String json) throws IOException {
        BarLegacy barLegacy = mapper.readValue(json, BarLegacy.class);
        // When an analysis lists files as read pairs, they are flattened in order, r1 then r2 per
        // pair: pairs a and b give [a.r1, a.r2, b.r1, b.r2]. Otherwise the files list from the
        // JSON stays as it is.
        barLegacy.analyses.forEach(analysis -> {
            if (analysis.barLegacyAnalysisFiles != null)
                analysis.files = analysis.barLegacyAnalysisFiles.stream().flatMap(file -> Stream.of(file.r1, file.r2)).collect(Collectors.toList());
        });
        logger.debug("BarLegacy successfully deserialized: {}", barLegacy);
        return barLegacy;
    }

    private NgsRun createNgsRun(BarLegacy barLegacy) throws GenomicDataServiceImpl.GenomicDataServiceException {
        // The run is created from the whole BarLegacy, and its id is what create returns.
        NgsRun run = genomicDataService.createRun(barLegacy);
        logger.info("NgsRun successfully created with id " + run.id);
        return run;
    }

    private BatchAnalysis createBatchAnalysis(NgsRun run, Console console) throws AnalysisMgmtServiceImpl.AnalysisMgmtServiceException {
        // Creates the batch analysis tied to the new run.
        BatchAnalysis batchAnalysis = analysisMgmtService.createBatchAnalysis(run);
        logger.info("Batch Analysis successfully created with id " + batchAnalysis.id);
        return batchAnalysis;
    }

    /**
     * Builds one sample query per analysis, creates all samples in one batch call, then ties each
     * created sample back to its analysis and patient in the context. Sample creation happens only
     * after every query is built, and an exception while building them comes out of block().
     */
    private void createPatientsAndSamples(BarLegacy barLegacy, BatchContext batchContext, Console console, AdeRequest context) throws IOException {
        // With a parallelism of one, queries are built one at a time on a bounded elastic thread
        // while the caller waits in block().
        int parallelism = 1;
        List<String> sampleQueries = Flux.fromIterable(barLegacy.analyses)
                .parallel(parallelism)
                .runOn(Schedulers.boundedElastic())
                .map(barAnalysis -> {
                    // An explicit patient_ref wins over the normalized user ref: "P1-T" with no
                    // patient_ref uses "P1", while with patient_ref "X9" it uses "X9".
                    String patientRef = normalizePatientRef(barAnalysis.user_ref);
                    if (barAnalysis.patient_ref != null) {
                        patientRef = barAnalysis.patient_ref;
                    }

                    Patient patient = null;
                    String storageAccount = null;

                    // Analyses on tertiary-only pipelines get no patient; their sample query gets
                    // a null patient and the TEMPORARY_STORAGE account instead.
                    if (!Arrays.asList(TERTIARY_ONLY_PIPELINE_IDS).contains(barAnalysis.sgaPipId)) {
                        // computeIfAbsent calls createPatient only for a ref not yet cached, so
                        // the tumor and normal analyses of one ref share one patient.
                        patient = patientMap.computeIfAbsent(
                                patientRef,
                                key -> createPatient(
                                        key,
                                        barAnalysis.patient_first_name,
                                        barAnalysis.patient_last_name,
                                        barAnalysis.patientDOB,
                                        barAnalysis.patientGender,
                                        console));

                        // Disease ids arrive as strings and are parsed as longs, so a non-numeric
                        // id throws NumberFormatException out of the pipeline. They are added per
                        // analysis, so two analyses of one patient both send their lists.
                        if (barAnalysis.diseaseIds != null && !barAnalysis.diseaseIds.isEmpty()) {
                            patientDiseaseService.addPatientDiseases(
                                    patient.pmiRecord.id,
                                    barAnalysis.diseaseIds.stream()
                                            .map(Long::parseLong)
                                            .collect(Collectors.toList())
                            );
                        }
                    } else {
                        storageAccount = "TEMPORARY_STORAGE";
                    }

                    try {
                        return createSampleQuery(barAnalysis, batchContext.getRun(), patient, storageAccount);
                    } catch (IOException e) {
                        // just wrapping the checked exception since map doesn't allow that
                        throw new RuntimeException("Failed to build sample query for user_ref: " + barAnalysis.user_ref, e);
                    }
                })
                .sequential()
                .collectList()
                .block(); // Wait for all work to complete and collect results

        // An empty analysis list gives an empty query list, so no batch call is made and nothing
        // is added to the context.
        if (sampleQueries == null || sampleQueries.isEmpty()) {
            logger.warn("No sample queries generated. Skipping sample creation.");
            return;
        }

        // Execute batch createSamples with the list of sample queries
        List<Sample> createdSamples = executeBatchCreateSamples(sampleQueries);

        for (Sample sample : createdSamples) {
            // Each created sample is matched to the first analysis with the same user_ref; with
            // duplicate user_refs, all such samples get that first analysis.
            Optional<BarLegacyAnalysis> analysisOpt = barLegacy.analyses.stream()
                    .filter(a -> sample.getUserRef().equals(a.user_ref))
                    .findFirst();

            BarLegacyAnalysis matchingAnalysis = analysisOpt.orElse(null);

            // A specimen is created when either date is present, even if the other one is null.
            if (matchingAnalysis != null && (matchingAnalysis.testDate != null || matchingAnalysis.dateCollected != null)) {
                logger.info("Creating Specimen for Sample ID: " + sample.getId() + ", Test Date: " + matchingAnalysis.testDate + ", Date Collected: " + matchingAnalysis.dateCollected);
                genomicDataService.createSpecimen(sample.getId(), matchingAnalysis.dateCollected, matchingAnalysis.testDate);
            }

            // The lookup key is the one the patient was created under: the analysis's explicit
            // patient_ref, else the sample's normalized user_ref.
            Patient patient = patientMap.get(matchingAnalysis != null && matchingAnalysis.patient_ref != null
                    ? matchingAnalysis.patient_ref : normalizePatientRef(sample.getUserRef()));
            context.addSampleContext(sample, matchingAnalysis, patient);
        }
    }

    private List<Sample> executeBatchCreateSamples(List<String> sampleInputs) throws JsonProcessingException {
        // Empty input returns an empty list without calling the service.
        if (sampleInputs.isEmpty()) {
            return new ArrayList<>();
        }

        // Execute the batch mutation
        return genomicDataService.createSamples(sampleInputs);

    }

    private String createSampleQuery(BarLegacyAnalysis barAnalysis, NgsRun run, Patient patient, String storageAccount) throws IOException {
        // Only builds the query text for one sample; nothing is created until
        // executeBatchCreateSamples runs.
        return genomicDataService.createSampleQuery(barAnalysis, run, patient, storageAccount);
    }

    private Patient createPatient(String patientRef, String patientFirstName, String patientLastName, String patientDOB, String patientGender, Console console) {
        // The name, birth date and gender passed here are those of whichever analysis first
        // reaches computeIfAbsent for the ref.
        Patient patient = patientService.createOrFetchPatient(patientRef, patientFirstName, patientLastName, patientDOB, patientGender, console);
        logger.info("Patient successfully created with id " + patient.sgpPatientTO.id);
        return patient;
    }

    private Sample createSample(BarLegacyAnalysis barAnalysis, NgsRun run, Patient patient, String storageAccount) throws IOException {
        Sample sample = genomicDataService.createSample(barAnalysis, run, patient, storageAccount);
        logger.info("Sample successfully created with id " + sample.id);
        return sample;
    }

    /**
     * Unchecked; create throws it for a format it has no branch for.
     */
    public static class UnknownJsonFormatException extends RuntimeException {
        public UnknownJsonFormatException(String message) {
            super(message);
        }
    }

    /**
     * Unchecked, so it can be thrown from stream lambdas and orElseThrow; used here for failed
     * lookups and invalid input.
     */
    public static class CreateRunException extends RuntimeException {
        public CreateRunException(String message) {
            super(message);
        }
    }

    public static class SerialNumberValidationException extends RuntimeException {
        public SerialNumberValidationException(String message) {
            super(message);
        }
    }

}
