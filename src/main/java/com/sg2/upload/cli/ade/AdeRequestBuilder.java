/*
 * Turns a folder of sequencing files, or a single VCF file, into an ADE protocol version 2 request
 * object. Callers chain the setters and then call build(). build() checks the inputs, scans the
 * path and groups files into samples. It then takes one of three routes: a lone VCF file, rows of
 * a sample sheet matched to fastq files, or a plain folder scan where BAM files win over fastq
 * files. The samples become per-sample analyses, plus topologies that pair related libraries of
 * one sample name. The protected helpers and fields let CPSAdeRequestBuilder, which pipeline() may
 * swap in, reuse the same flow.
 */
package com.sg2.upload.cli.ade;

import com.sg2.commons.lib.exceptions.SGEx_BadRequest;
import com.sg2.upload.cli.ade.protocol.AdeRequest;
import com.sg2.upload.cli.ade.protocol.Analysis;
import com.sg2.upload.cli.ade.protocol.AnalysisDefinition;
import com.sg2.upload.cli.ade.protocol.AnalysisReference;
import com.sg2.upload.cli.ade.protocol.Client;
import com.sg2.upload.cli.ade.protocol.FileDefinition;
import com.sg2.upload.cli.ade.protocol.FileInfo;
import com.sg2.upload.cli.ade.protocol.Reference;
import com.sg2.upload.cli.ade.protocol.Request;
import com.sg2.upload.cli.ade.protocol.RequestDefinition;
import com.sg2.upload.cli.ade.protocol.Topology;
import com.sg2.upload.cli.ade.protocol.TopologyDefinition;
import com.sg2.upload.cli.gen2.createrun.Gen2CreateRunValidator;
import com.sg2.upload.cli.gen2.createrun.SampleTypes;
import com.sg2.upload.cli.gen2.domain.Pipeline;
import com.sg2.upload.cli.tools.FastqReadChecker;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("ALL")
public class AdeRequestBuilder {
    private static final Logger log = LoggerFactory.getLogger(AdeRequestBuilder.class);
    /**
     * Fastq names: group 1 is the sample name up to the first "_" or optional tag, group 2 is the
     * tag with its hyphen, group 4 is the S number; e.g. "P12-T_S4_L001_R1_001.fastq.gz" gives
     * name P12, tag "-T", number S4, and a name without a tag gives a null tag.
     */
    private static final Pattern ILLUMINA_PATTERN = Pattern.compile("^([^_]+?)(-(T|N|CP|CN|D|DW|W|R|lib1|lib2))?_(S[0-9][0-9]*)(_L[0-9]{3})?_R\\d+_\\d+\\.fastq\\.gz$");
    /**
     * Because matches() must cover the whole name, only names ending in ".vcf" pass.
     */
    private static final Pattern VCF_FILE_PATTERN = Pattern.compile("^(.*?\\.vcf)");
    /**
     * Shown to the user when a fastq name fails ILLUMINA_PATTERN.
     */
    private static final String FASTQ_FORMAT = "patientRef<-X>_Sxxx_Lxxx_Rxxx_xxx.fastq.gz";
    /**
     * BAM names starting with "Ion": group 1, the Ion-prefixed token before the next "_", becomes
     * the MID.
     */
    private static final Pattern BAM_PATTERN = Pattern.compile("^(Ion.*_[^._]+)_([a-zA-Z0-9]+).+\\.(.*?)$");
    /**
     * Fallback for names that contain "Ion" anywhere; group 2 is the Ion-prefixed part.
     */
    private static final Pattern BAM_LOCAL_PATTERN = Pattern.compile("(.*?)(Ion.*_[^._]+)(.*?)$");
    /**
     * Names with "R_", six underscore-joined digit groups and "_user_" after the Ion token; when
     * it matches, its group 1 replaces the one from BAM_PATTERN.
     */
    private static final Pattern BAM_NEW_PATTERN = Pattern.compile("^(Ion.*_[^._]+)[._]R_([0-9]+_[0-9]+_[0-9]+_[0-9]+_[0-9]+_[0-9]+)_user_([a-zA-Z0-9]+-?[0-9]+)[-_].+\\.(.*?)$");

    /**
     * When null, build() names the run after the folder plus a 14-digit local timestamp.
     */
    protected String runName;
    protected Path folderPath;
    /**
     * true walks the whole tree under folderPath; false looks only at its direct entries.
     */
    protected boolean recurse;
    protected Long clientId;
    protected Long userId;
    protected Pipeline pipeline;
    /**
     * Stays 0 unless set; in sheet mode it is used only for rows without their own sample type and
     * must be a key of SampleTypes.SAMPLE_TYPE_MAP.
     */
    protected int sampleTypeId;
    /**
     * Sample name to BDS number; the key "*" is the fallback for names without their own entry.
     */
    protected Map<String, String> bdsMapping = new HashMap<>();
    /**
     * Passed to the request definition as it stands, so it stays null unless the setter is called.
     */
    protected Map<String, String> pipelineParameters;
    /**
     * A non-null list switches build() to sheet mode, where the pipeline becomes optional and each
     * row supplies its own pipeline id.
     */
    protected List<SampleSheet_V1> sampleSheetList;

    /**
     * Protected so CPSAdeRequestBuilder can be created here and subclass this builder.
     */
    protected AdeRequestBuilder() {
    }

    public static AdeRequestBuilder builder() {
        return new AdeRequestBuilder();
    }

    /**
     * Callers must keep the returned builder: for a CPS pipeline it is a new CPSAdeRequestBuilder
     * holding copies of the fields set so far, and setters called later on the old object do not
     * reach it.
     */
    public AdeRequestBuilder pipeline(Pipeline pipeline) {
        this.pipeline = pipeline;
        // The instanceof test stops a CPS builder from copying itself again when pipeline() is
        // called on it.
        if (pipeline != null && Gen2CreateRunValidator.checkIsCPSAnalysis(pipeline) && !(this instanceof CPSAdeRequestBuilder)) {
            CPSAdeRequestBuilder cpsBuilder = new CPSAdeRequestBuilder();
            cpsBuilder.pipeline = pipeline;
            cpsBuilder.runName = this.runName;
            cpsBuilder.folderPath = this.folderPath;
            cpsBuilder.recurse = this.recurse;
            cpsBuilder.clientId = this.clientId;
            cpsBuilder.userId = this.userId;
            cpsBuilder.sampleTypeId = this.sampleTypeId;
            // The map objects and the list are shared by reference, not duplicated, so both
            // builders see later changes made to their contents.
            cpsBuilder.bdsMapping = this.bdsMapping;
            cpsBuilder.pipelineParameters = this.pipelineParameters;
            cpsBuilder.sampleSheetList = this.sampleSheetList;
            return cpsBuilder;
        }
        return this;
    }

    public AdeRequestBuilder runName(String runName) {
        this.runName = runName;
        return this;
    }

    public AdeRequestBuilder folderPath(Path folderPath) {
        this.folderPath = folderPath;
        return this;
    }

    public AdeRequestBuilder recurse(boolean recurse) {
        this.recurse = recurse;
        return this;
    }

    public AdeRequestBuilder clientId(Long clientId) {
        this.clientId = clientId;
        return this;
    }

    public AdeRequestBuilder userId(Long userId) {
        this.userId = userId;
        return this;
    }

    public AdeRequestBuilder sampleTypeId(int sampleTypeId) {
        this.sampleTypeId = sampleTypeId;
        return this;
    }

    public AdeRequestBuilder bdsMapping(Map<String, String> bdsMapping) {
        // A null map is replaced by an empty one so buildAnalyses can call get() without a null
        // check.
        this.bdsMapping = bdsMapping != null ? bdsMapping : new HashMap<>();
        return this;
    }

    public AdeRequestBuilder sampleSheetList(List<SampleSheet_V1> sampleSheetList) {
        this.sampleSheetList = sampleSheetList;
        return this;
    }

    public AdeRequestBuilder pipelineParameters(Map<String, String> pipelineParameters) {
        this.pipelineParameters = pipelineParameters != null ? pipelineParameters : new HashMap<>();
        return this;
    }

    /**
     * Throws IllegalArgumentException for missing inputs or a bad folder, and SGEx_BadRequest for
     * sheet, MID or sample type problems.
     */
    public AdeRequest build() throws IOException {
        validateInputs();
        sanityCheckFolder(folderPath, recurse);

        // For example a folder named run7 gives "run7_" followed by yyyyMMddHHmmss of the local
        // clock.
        String generatedRunName = runName != null ? runName : folderPath.getFileName() + "_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        Map<String, Sample> samples;
        boolean isPairEnded;
        boolean skipSampleNumberDuplicateCheck = false;

        // A lone .vcf file becomes one sample with no pairing; it always has the number "1", so
        // the MID duplicate check is skipped.
        if (Files.isRegularFile(folderPath) && folderPath.toString().endsWith(".vcf")) {
            File vcfFile = folderPath.toFile();
            VcfSample vcfSample = parseVcfFile(vcfFile, clientId, userId);
            vcfSample.validateSampleFiles();
            samples = Collections.singletonMap(vcfSample.getSampleName(), vcfSample);
            isPairEnded = false;
            skipSampleNumberDuplicateCheck = true;
        } else if (sampleSheetList != null) {
            // Each row gives the prefix its fastq names must start with, "Sample_Id" or
            // "Sample_Id-LibraryType" (e.g. "P12-T"); buildAnalysesWithSampleSheets rebuilds the
            // same key from name plus tag to find the row.
            List<String> samplePrefixes = sampleSheetList.stream()
                    .map(s -> s.getLibraryType() == null ? s.getSample_Id() : s.getSample_Id() + "-" + s.getLibraryType())
                    .collect(Collectors.toList());
            List<File> fastqFiles = listFastqFiles(folderPath, recurse, samplePrefixes);
            Map<String, Sample> sheetSamples = parseFastqFiles(fastqFiles);
            if (sheetSamples != null && sheetSamples.isEmpty()) {
                log.error("No samples found with IDs: {}. Please check the fastq file names in the folder: {}", samplePrefixes, folderPath);
                throw new SGEx_BadRequest("Sample sheet Data", "No samples found with IDs : " + samplePrefixes + ". Please check the fastq file names in the folder : " + folderPath);
            }
            checkSampleMidDuplicates(sheetSamples);
            FastqReadChecker.check(sheetSamples);
            // Sheet mode returns here after running its own duplicate check, and always passes
            // paired-end true; the definition uses pipeline.paired instead when a pipeline is set.
            return buildAdeJsonWithSampleSheet(System.currentTimeMillis() / 1000L, generatedRunName, clientId, userId, sheetSamples, sampleTypeId, true, sampleSheetList);
        } else {
            List<File> fastqFiles = listFastqFiles(folderPath, recurse);
            List<File> bamFiles = listBamFiles(folderPath, recurse);

            // When any BAM file is present, the fastq files found are ignored.
            if (bamFiles != null && !bamFiles.isEmpty()) {
                samples = parseBamFiles(bamFiles);
                // BAM MIDs are not in the S-number form and are not checked for duplicates.
                skipSampleNumberDuplicateCheck = true;
                isPairEnded = false;
            } else {
                samples = parseFastqFiles(fastqFiles);
                isPairEnded = true;
                // Fastq samples are paired-end; FastqReadChecker.check runs on them before the MID
                // check below.
                FastqReadChecker.check(samples);
            }
        }
        if (!skipSampleNumberDuplicateCheck) {
            checkSampleMidDuplicates(samples);
        }
        return buildAdeJson(System.currentTimeMillis() / 1000L, generatedRunName, clientId, userId, pipeline, samples, sampleTypeId, bdsMapping, isPairEnded, pipelineParameters);
    }

    /**
     * Check for duplicate MIDs within the run
     */
    private void checkSampleMidDuplicates(Map<String, Sample> samples) {
        // A number seen a second time goes into duplicates, so "S1, S2, S1" reports [S1] once;
        // samples with a null number are skipped.
        Set<String> sampleMids = new HashSet<>();
        Set<String> duplicates = new HashSet<>();
        for (Sample sample : samples.values()) {
            String sampleNumber = sample.getSampleNumber();
            if (sampleNumber != null && !sampleMids.add(sampleNumber)) {
                duplicates.add(sampleNumber);
            }
        }
        if (!duplicates.isEmpty()) {
            throw new SGEx_BadRequest("Sample MID issue", "Sample's of a RUN should have distinct Sample Numbers, found these duplicate MID " + duplicates);
        }
    }

    /**
     * Same request shape as buildAdeJson, but analyses take their pipeline, sample type and
     * patient fields from the matching sheet row.
     */
    private AdeRequest buildAdeJsonWithSampleSheet(long generatedRequestDate, String generatedRunName, Long clientId, Long userId,
                                                   Map<String, Sample> samples, int sampleTypeId, boolean isPairEnded, List<SampleSheet_V1> sampleSheetList) {
        AdeRequest adeRequest = new AdeRequest();
        adeRequest.setProtocolName("ADE");
        adeRequest.setProtocolVersion("2");

        Client client = new Client();
        client.setId(clientId);
        client.setUserId(userId);
        adeRequest.setClient(client);

        Request request = new Request();
        RequestDefinition definition = new RequestDefinition();
        definition.setUserRef(generatedRunName);
        // Without a run-wide pipeline (each sheet row names its own) the sequencer id stays 0 and
        // the run is paired as the caller says.
        definition.setSequencerId(pipeline != null ? pipeline.sequencerId : 0L);
        definition.setRequestDate(generatedRequestDate);
        definition.setPairedEnd(pipeline != null ? pipeline.paired : isPairEnded);
        definition.setPrevent(false);
        definition.setPipelineParameters(pipelineParameters);
        request.setDefinition(definition);
        request.setAnalyses(buildAnalysesWithSampleSheets(samples, sampleTypeId, sampleSheetList));
        List<Topology> topologies;
        // The sample type of one arbitrary sample decides; VCF runs hold a single sample, so no
        // topology is built for them.
        if (!samples.isEmpty() && samples.values().stream().findAny().orElse(null).getSampleType() != Sample.SampleType.VCF) {
            topologies = buildTopology(samples);
        } else {
            topologies = Collections.emptyList();
        }
        request.setTopology(topologies);
        request.setState(null);

        adeRequest.setRequest(request);
        return adeRequest;
    }

    private List<Analysis> buildAnalysesWithSampleSheets(Map<String, Sample> samples, int sampleTypeId, List<SampleSheet_V1> sampleSheetList) {
        // Rows are grouped under the same key used for file prefixes; when several rows share a
        // key, only the first row is used.
        Map<String, List<SampleSheet_V1>> groupBySampleId = sampleSheetList
                .stream()
                .collect(Collectors.groupingBy(s -> s.getLibraryType() == null ? s.getSample_Id() : s.getSample_Id() + "-" + s.getLibraryType()));
        return samples.values().stream().map(sample -> {
            // The fastq tag already holds its hyphen, so name "P12" with tag "-T" gives "P12-T",
            // and a null tag gives just "P12".
            String key = sample.getSampleName() + (sample.getTag() != null ? sample.getTag() : "");
            SampleSheet_V1 sampleSheetV1 = groupBySampleId.get(key).get(0);
            Analysis analysis = new Analysis();
            AnalysisDefinition analysisDefinition = new AnalysisDefinition();
            analysisDefinition.setSampleId(sample.getSampleNumber());
            analysisDefinition.setMultiplexId(sample.getSampleNumber());
            // The row's sample type wins; the builder-wide value is a fallback only when
            // SampleTypes knows it.
            if (sampleSheetV1.getSampleTypeId() != null) {
                analysisDefinition.setSampleTypeId(sampleSheetV1.getSampleTypeId());
            } else if (SampleTypes.SAMPLE_TYPE_MAP.containsKey((long) sampleTypeId)) {
                analysisDefinition.setSampleTypeId(sampleTypeId);
            } else {
                throw new SGEx_BadRequest("Data values not met", " Sample Type Id value : '" + sampleTypeId + "' does not map to known values. Please see the documentation for valid values.");
            }

            analysisDefinition.setSgaPipelineId(sampleSheetV1.getPipeline_Id());
            if (sampleSheetV1.getPatient_Ref() != null) {
                analysisDefinition.setPatientRef(sampleSheetV1.getPatient_Ref());
            }
            analysisDefinition.setUserRef(sample.getSampleNameAndTag());
            analysisDefinition.setLibraryType(getRole(sample.getTag()));
            analysisDefinition.setBdsNumber(sampleSheetV1.getBundle_serialNumber());
            analysisDefinition.setSisNumber(sampleSheetV1.getSis_No());
            analysisDefinition.setOrderId(sampleSheetV1.getOrderId());
            analysisDefinition.setGeneFilterId(sampleSheetV1.getGeneFilterId());
            analysisDefinition.setVirtualPanelId(sampleSheetV1.getVirtualPanelId());
            analysisDefinition.setHpoIds(parseHyphenSeparatedList(sampleSheetV1.getPhenoTypeIds()));
            // An empty value leaves the lock unset; otherwise only "0" once spaces are removed
            // gives false, so " 0 " is false and "1" is true.
            if (sampleSheetV1.getPatientLock() != null && !sampleSheetV1.getPatientLock().isEmpty()) {
                analysisDefinition.setPatientLock(!sampleSheetV1.getPatientLock().replaceAll(" ", "").equalsIgnoreCase("0"));
            }
            analysisDefinition.setDiseasesIds(parseHyphenSeparatedList(sampleSheetV1.getDiseasesIds()));
            analysis.setDefinition(analysisDefinition);
            analysis.setFiles(sample.getFiles().stream().map(file -> {
                FileDefinition fileDefinition = new FileDefinition();
                FileInfo fileInfo = new FileInfo();
                // Each backslash in the absolute path is doubled, so a Windows path such as
                // C:\runs\a becomes C:\\runs\\a in the file name.
                String absolutePath = file.getAbsolutePath().replace("\\", "\\\\");
                fileInfo.setName(absolutePath);
                fileDefinition.setDefinition(fileInfo);
                return fileDefinition;
            }).collect(Collectors.toList()));
            analysisDefinition.setPatientFirstName(sampleSheetV1.getPatientFirstName());
            analysisDefinition.setPatientLastName(sampleSheetV1.getPatientLastName());
            analysisDefinition.setPatientGender(sampleSheetV1.getPatientGender());
            analysisDefinition.setPatientDOB(sampleSheetV1.getPatientDOB());
            analysisDefinition.setTestDate(sampleSheetV1.getTestDate());
            analysisDefinition.setDateCollected(sampleSheetV1.getDateCollected());
            return analysis;
        }).sorted(Comparator.comparingInt(o -> Integer.parseInt(o.getDefinition().getSampleId().substring(1)))).collect(Collectors.toList());
    }

    /**
     * The sample sheet joins ids with hyphens. A null or blank input gives an empty, mutable list.
     * "a- -b" gives [a, b], because blank entries are dropped.
     */
    private List<String> parseHyphenSeparatedList(String input) {
        // Returns a new ArrayList rather than an immutable empty list, so the result can be
        // modified.
        if (input == null || input.trim().isEmpty()) {
            return new ArrayList<>();
        }
        return Arrays.asList(input.split("-"))
                .stream()
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .collect(Collectors.toList());
    }

    private void validateInputs() {
        if (folderPath == null) {
            throw new IllegalArgumentException("Folder path is required");
        }
        if (clientId == null) {
            throw new IllegalArgumentException("Client ID is required");
        }
        if (userId == null) {
            throw new IllegalArgumentException("User ID is required");
        }
        // A pipeline may be missing only in sheet mode, where each row names one.
        if (sampleSheetList == null && pipeline == null) {
            throw new IllegalArgumentException("Pipeline is required");
        }
    }

    private void sanityCheckFolder(Path folderPath, boolean recurse) throws IOException {
        if (!Files.exists(folderPath)) {
            throw new IllegalArgumentException("Folder/File does not exist: " + folderPath);
        }

        // A regular file passes only if its name ends in ".vcf"; anything else must be a
        // directory.
        if (!Files.isDirectory(folderPath) && !folderPath.toString().endsWith(".vcf")) {
            throw new IllegalArgumentException("Path is not a directory: " + folderPath);
        }

        if (!Files.isReadable(folderPath)) {
            throw new IllegalArgumentException("Folder/File is not readable: " + folderPath);
        }

        // Walking a single .vcf file yields just that path, so the count test below lets it pass
        // through the ".vcf" test.
        try (Stream<Path> paths = Files.walk(folderPath, recurse ? Integer.MAX_VALUE : 1)) {
            List<Path> allPaths = paths.collect(Collectors.toList());
            long fastqFileCount = allPaths.stream()
                    .filter(p -> p.toString().endsWith(".fastq.gz"))
                    .count();
            long bamFileCount = allPaths.stream()
                    .filter(p -> p.getFileName().toString().endsWith(".bam"))
                    .count();

            // For example one fastq.gz file and no BAM file fails, while one BAM file alone
            // passes.
            if (fastqFileCount < 2 && !folderPath.toString().endsWith(".vcf") && bamFileCount == 0) {
                throw new IllegalArgumentException("Folder must contain at least 2 fastq.gz files " +
                        "or at least 1 bam file or be a path to a single .vcf file: " + folderPath);
            }
        }

        // Check fastq files at the immediate root level for being empty or not gzip
        try (Stream<Path> paths = Files.walk(folderPath, 1)) {
            // Only depth 1 is checked, so fastq files found deeper by a recursive walk skip the
            // empty and gzip tests.
            paths.filter(p -> p.toString().endsWith(".fastq.gz"))
                    .forEach(p -> {
                        try {
                            if (Files.size(p) == 0) {
                                // Thrown inside the try, but as it is not an IOException it
                                // propagates with this message instead of the generic one.
                                throw new IllegalArgumentException("File is empty: " + p);
                            }
                            if (!isGzip(p)) {
                                throw new IllegalArgumentException("File is not in gzip format: " + p);
                            }
                        } catch (IOException e) {
                            throw new IllegalArgumentException("Error reading file: " + p);
                        }
                    });
        }
    }

    private boolean isGzip(Path p) {
        // GZIPInputStream reads the gzip header while it is being built, so a bad header or a file
        // too short for one throws IOException and yields false; only the header is read.
        try (InputStream in = Files.newInputStream(p); InputStream ignored = new GZIPInputStream(in)) {

            // gzip check succeeded
            return true;

        } catch (IOException e) {

            // gzip check failed
            return false;

        }
    }

    private List<File> listFastqFiles(Path folderPath, boolean recurse) throws IOException {
        try (Stream<Path> paths = Files.walk(folderPath, recurse ? Integer.MAX_VALUE : 1)) {
            return paths
                    .filter(p -> p.toString().endsWith(".fastq.gz"))
                    .map(Path::toFile)
                    .collect(Collectors.toList());
        }
    }

    /**
     * Lists, once each, the fastq files whose name up to its first "_" is one of the given prefixes,
     * so sample S1 does not claim S10_... or S1-R_... files.
     *
     * @param prefixes sample IDs, suffixed with "-" and the library type when one is given.
     */
    private List<File> listFastqFiles(Path folderPath, boolean recurse, List<String> prefixes) throws IOException {
        // Each prefix must match at least one fastq name; otherwise every unmatched prefix is
        // listed in one error.
        try (Stream<Path> paths = Files.walk(folderPath, recurse ? Integer.MAX_VALUE : 1)) {
            // Every prefix starts as unmatched, so one missing from the folder is reported even if
            // other prefixes match.
            Map<String, Boolean> prefixMatched = new HashMap<>();
            for (String prefix : prefixes) {
                prefixMatched.put(prefix, false);
            }
            List<File> matchedFiles = new ArrayList<>();
            paths
                    .filter(p -> p.toString().endsWith(".fastq.gz"))
                    .map(Path::toFile)
                    .forEach(file -> {
                        String fileName = file.getName();
                        for (String prefix : prefixes) {
                            // The indexOf test also rejects prefixes that contain "_" themselves:
                            // prefix "A_B" matches no file, because the name's first "_" is at
                            // index 1 rather than 3.
                            if (fileName.startsWith(prefix + "_") && fileName.indexOf('_') == prefix.length()) {
                                matchedFiles.add(file);
                                prefixMatched.put(prefix, true);
                                // Stops at the first matching prefix, so a file is added at most
                                // once even if the prefix list repeats.
                                break;
                            }
                        }
                    });
            List<String> unmatchedPrefixes = prefixMatched.entrySet()
                    .stream()
                    .filter(entry -> !entry.getValue())
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList());
            if (!unmatchedPrefixes.isEmpty()) {
                throw new SGEx_BadRequest("Samples not found", "Sample ID's : " + unmatchedPrefixes + " didnt have any matching fastq files in folder : " + folderPath);
            }
            return matchedFiles;
        }
    }

    private List<File> listBamFiles(Path folderPath, boolean recurse) throws IOException {
        try (Stream<Path> paths = Files.walk(folderPath, recurse ? Integer.MAX_VALUE : 1)) {
            return paths
                    .filter(p -> p.toString().endsWith(".bam"))
                    .map(Path::toFile)
                    .collect(Collectors.toList());
        }
    }

    /**
     * Files of one sample, such as its R1 and R2 reads, share name, tag and S number and merge
     * into one Sample; a null tag joins the key as the text "null".
     */
    private Map<String, Sample> parseFastqFiles(List<File> files) {
        return files.stream()
                .map(this::parseFastqFile)
                .collect(Collectors.toMap(
                        s -> s.getSampleName() + s.getTag() + s.getSampleNumber(),
                        s -> s,
                        (s1, s2) -> {
                            // Merging appends to the first sample's list, which works because
                            // parseFastqFile gives each sample its own ArrayList.
                            s1.getFiles().addAll(s2.getFiles());
                            return s1;
                        }
                ));
    }

    /**
     * BAM samples are keyed by name and tag only, so files with the same MID merge into one
     * sample.
     */
    private Map<String, Sample> parseBamFiles(List<File> files) {
        return files.stream()
                .map(this::parseBamFile)
                .collect(Collectors.toMap(
                        s -> s.getSampleName() + s.getTag(),
                        s -> s,
                        (s1, s2) -> {
                            s1.getFiles().addAll(s2.getFiles());
                            return s1;
                        }
                ));
    }

    /**
     * Finds the MID with BAM_PATTERN, then BAM_NEW_PATTERN, then BAM_LOCAL_PATTERN; a name with no
     * Ion token throws IllegalArgumentException.
     */
    private BamSample parseBamFile(File file) {
        String mid = "";
        Matcher matcher = BAM_PATTERN.matcher(file.getName());
        if (matcher.matches()) {
            Matcher newPatternMatcher = BAM_NEW_PATTERN.matcher(file.getName());
            if (newPatternMatcher.matches()) {
                matcher = newPatternMatcher;
            }
            mid = matcher.group(1);
        } else {
            if (file.getName().contains("Ion")) {
                matcher = BAM_LOCAL_PATTERN.matcher(file.getName());
                if (matcher.matches()) {
                    mid = matcher.group(2);
                } else {
                    throw new IllegalArgumentException("MID not found for filename: " + file.getName());
                }
            } else {
                throw new IllegalArgumentException("MID not found for filename: " + file.getName());
            }

        }
        // A trailing known tag splits the MID into sample name and tag: "IonX_7-T" gives name
        // "IonX_7" and tag "T", without the hyphen.
        Pattern pattern = Pattern.compile("^(.*)-(T|N|CP|CN|D|DW|W|R|lib1|lib2)$");
        Matcher tagMatcher = pattern.matcher(mid);
        String tag = "";
        String sampleName = "";
        if (tagMatcher.matches()) {
            // Group 0 is the whole match, so the MID keeps its tag suffix.
            mid = tagMatcher.group(0);
            tag = tagMatcher.group(2);
            sampleName = tagMatcher.group(1);
        } else {
            sampleName = mid;
        }
        // The MID with its dots removed is stored as the sample number.
        return new BamSample(sampleName, mid.replace(".", ""), tag, new ArrayList<>(Collections.singletonList(file)));
    }

    private FastqSample parseFastqFile(File file) {
        Matcher matcher = ILLUMINA_PATTERN.matcher(file.getName());
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Invalid file format: " + file.getName() + ". Expected file format is : " + FASTQ_FORMAT);
        }
        // Group 2 holds the tag with its hyphen, or null when the name has no tag.
        return new FastqSample(matcher.group(1), matcher.group(4), matcher.group(2),
                new ArrayList<>(Collections.singletonList(file)));
    }

    private VcfSample parseVcfFile(File file, long clientId, long userId) {
        Matcher matcher = VCF_FILE_PATTERN.matcher(file.getName());
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Invalid VCF file format: " + file.getName());
        }

        // Each call makes a new name from client id, user id and a random UUID, so two runs of the
        // same file never share a sample name.
        return new VcfSample(String.format("vcf-%s-%s-%s", clientId, userId, UUID.randomUUID()), "1",
                new ArrayList<>(Collections.singletonList(file)));
    }

    /**
     * pipeline must be non-null here; validateInputs ensures that whenever no sample sheet was
     * given.
     */
    private AdeRequest buildAdeJson(Long generatedRequestDate, String generatedRunName, Long clientId, Long userId, Pipeline pipeline, Map<String, Sample> samples, int sampleTypeId, Map<String, String> bdsMapping, boolean isPairEnded, Map<String, String> pipelineParameters) {
        AdeRequest adeRequest = new AdeRequest();
        adeRequest.setProtocolName("ADE");
        adeRequest.setProtocolVersion("2");

        Client client = new Client();
        client.setId(clientId);
        client.setUserId(userId);
        adeRequest.setClient(client);

        Request request = new Request();
        RequestDefinition definition = new RequestDefinition();
        definition.setUserRef(generatedRunName);
        definition.setSequencerId(pipeline.sequencerId);
        definition.setRequestDate(generatedRequestDate);
        // Pairing comes from the pipeline, so the isPairEnded argument is not used in this method.
        definition.setPairedEnd(pipeline.paired);
        definition.setPrevent(false);
        definition.setPipelineParameters(pipelineParameters);
        request.setDefinition(definition);
        request.setAnalyses(buildAnalyses(pipeline, samples, sampleTypeId, bdsMapping));
        List<Topology> topologies;
        if (!samples.isEmpty() && samples.values().stream().findAny().orElse(null).getSampleType() != Sample.SampleType.VCF) {
            topologies = buildTopology(samples);
        } else {
            topologies = Collections.emptyList();
        }
        request.setTopology(topologies);
        request.setState(null);

        adeRequest.setRequest(request);
        return adeRequest;
    }

    private List<Analysis> buildAnalyses(Pipeline pipeline, Map<String, Sample> samples, int sampleTypeId, Map<String, String> bdsMapping) {
        // Records whether any sample is a BAM, because BAM sample numbers are MIDs starting "Ion",
        // and the numeric sort below would fail on them.
        AtomicBoolean isBam = new AtomicBoolean(false);
        List<Analysis> analyses = samples.values().stream().map(sample -> {
            if (sample.getSampleType() == Sample.SampleType.BAM) {
                isBam.set(true);
            }
            Analysis analysis = new Analysis();

            AnalysisDefinition analysisDefinition = new AnalysisDefinition();
            analysisDefinition.setSampleId(sample.getSampleNumber());
            analysisDefinition.setMultiplexId(sample.getSampleNumber());
            analysisDefinition.setSampleTypeId(sampleTypeId);
            analysisDefinition.setSgaPipelineId(pipeline.id);
            analysisDefinition.setUserRef(sample.getSampleNameAndTag());
            analysisDefinition.setLibraryType(getRole(sample.getTag()));

            // Exact sample name first, then "*": with {"P12":"B1","*":"B0"}, P12 gets B1 and P13
            // gets B0; with neither key, no BDS number is set.
            String bdsNumber = bdsMapping.get(sample.getSampleName());
            if (bdsNumber == null) {
                bdsNumber = bdsMapping.get("*");
            }
            if (bdsNumber != null) {
                analysisDefinition.setBdsNumber(bdsNumber);
            }

            analysis.setDefinition(analysisDefinition);

            analysis.setFiles(sample.getFiles().stream().map(file -> {
                FileDefinition fileDefinition = new FileDefinition();
                FileInfo fileInfo = new FileInfo();
                String absolutePath = file.getAbsolutePath().replace("\\", "\\\\");
                fileInfo.setName(absolutePath);
                fileDefinition.setDefinition(fileInfo);
                return fileDefinition;
            }).collect(Collectors.toList()));

            return analysis;
        }).collect(Collectors.toList());

        if (!samples.isEmpty() && !isBam.get()) {
            // Same S-number order as the sheet route: S9 before S10.
            analyses.sort(Comparator.comparingInt(a -> Integer.parseInt(a.getDefinition().getSampleId().substring(1))));
        }

        return analyses;
    }

    protected List<Topology> buildTopology(Map<String, Sample> samples) {
        // Groups samples by name, keeping the order in which names were first seen, so each
        // topology gathers the libraries of one sample.
        Map<String, List<Sample>> sampleGroups = samples.values().stream()
                .collect(Collectors.groupingBy(Sample::getSampleName, LinkedHashMap::new, Collectors.toList()));

        return sampleGroups.values().stream()
                .filter(this::isValidTopologyGroup)
                .map(this::createTopology)
                .collect(Collectors.toList());
    }

    protected boolean isValidTopologyGroup(List<Sample> group) {
        Set<String> tags = group.stream().map(Sample::getTag).collect(Collectors.toSet());

        // Tags are compared with their leading hyphen, as parseFastqFile stores them.
        boolean containsDwOrW = tags.contains("-DW") || tags.contains("-W");
        // With no pipeline (sheet mode) the CPS-only rule for -DW and -W is not enforced.
        if (containsDwOrW && pipeline != null && !Gen2CreateRunValidator.checkIsCPSAnalysis(pipeline)) {
            throw new IllegalArgumentException("Tags -DW and -W are only allowed for CPS pipelines");
        }

        // Only groups of exactly two distinct tags forming a known pair make a topology; a lone
        // sample or three tags such as -D, -R and -W are dropped.
        return tags.size() == 2 &&
                ((tags.contains("-D") && tags.contains("-R")) ||
                        (tags.contains("-DW") && tags.contains("-R")) ||
                        (tags.contains("-W") && tags.contains("-R")) ||
                        (tags.contains("-N") && tags.contains("-T")) ||
                        (tags.contains("-lib1") && tags.contains("-lib2")));
    }

    protected Topology createTopology(List<Sample> group) {
        Topology topology = new Topology();
        TopologyDefinition topologyDefinition = new TopologyDefinition();
        // Both tags of a valid pair map to the same type, so the first sample's tag is enough.
        topologyDefinition.setType(getTopologyType(group.get(0).getTag()));
        topology.setDefinition(topologyDefinition);

        List<Reference> references = group.stream()
                .map(sample -> {
                    Reference reference = new Reference();
                    AnalysisReference analysisReference = new AnalysisReference();
                    analysisReference.setSampleId(sample.getSampleNumber());
                    reference.setAnalysisReference(analysisReference);
                    reference.setRole(getRole(sample.getTag()));
                    // Each reference gets its own empty, ordered metadata map.
                    reference.setMetadata(new LinkedHashMap<>());
                    return reference;
                })
                .collect(Collectors.toList());

        topology.setReferences(references);
        return topology;
    }

    /**
     * Unknown or null tags give an empty type; buildTopology never reaches that case, because only
     * known pairs pass isValidTopologyGroup.
     */
    protected String getTopologyType(String tag) {
        if ("-D".equals(tag) || "-R".equals(tag) || "-DW".equals(tag) || "-W".equals(tag)) {
            return "mys";
        }
        if ("-N".equals(tag) || "-T".equals(tag)) {
            return "tumorNormal";
        }
        if ("-lib1".equals(tag) || "-lib2".equals(tag)) {
            return "multiLibrary";
        }
        return "";
    }

    protected String getRole(String tag) {
        // An untagged sample is treated as a DNA library.
        if (tag == null) {
            return "dna";
        }
        switch (tag) {
            case "-D":
                return "dna";
            case "-DW":
                return "dna_wgs";
            case "-W":
                return "wgs";
            case "-R":
                return "rna";
            case "-N":
                return "normal";
            case "-T":
                return "tumor";
            case "-lib1":
                return "lib1";
            case "-lib2":
                return "lib2";
            default:
                // Tags outside the list, including tags without a leading hyphen, give an empty
                // role.
                return "";
        }
    }

}
