/*
 * Implements the "new" command, which creates analysis runs from one of three inputs: a sample
 * sheet CSV, a JSON request file, or command-line options with a pipeline chosen by ID or at a
 * prompt. On the sample-sheet path, each data row is parsed and validated into a SampleSheet_V1.
 * Sample IDs, BDS serial numbers, SIS numbers and pipeline sequencers are then checked, rows are
 * grouped into batches, and one AdeRequest is built per batch. Every request goes through
 * executeAnalysis, which sends it either to the platform service or to the core create service.
 * Sample-sheet progress is saved per batch through ClientLocalDataServices, so a rerun with the
 * same sheet picks up the batches still pending; uploads start only after every batch has a run.
 */
package com.sg2.upload.cli.commands;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sg.ddm.client.model.sis.SISPurchaseOrder;
import com.sg.ddm.client.model.sis.SISPurchaseOrderItem;
import com.sg2.commons.lib.exceptions.SGEx_BadRequest;
import com.sg2.ddm.client.exceptions.SGEx_DdmSvcAuthError;
import com.sg2.ddm.client.services.SG2HttpOkhttpHelper;
import com.sg2.ddm.client.to.svc.Account;
import com.sg2.ddm.client.to.svc.Role;
import com.sg2.ddm.client.to.svc.SVCUser;
import com.sg2.upload.cli.account.AccountManager;
import com.sg2.upload.cli.account.BasicCredentials;
import com.sg2.upload.cli.account.UserClientAccount;
import com.sg2.upload.cli.ade.AdeRequestBuilder;
import com.sg2.upload.cli.ade.JsonUtil;
import com.sg2.upload.cli.ade.SampleSheetInfo;
import com.sg2.upload.cli.ade.SampleSheet_V1;
import com.sg2.upload.cli.ade.Sequencer;
import com.sg2.upload.cli.ade.protocol.AdeRequest;
import com.sg2.upload.cli.ade.protocol.Analysis;
import com.sg2.upload.cli.ade.protocol.AnalysisDefinition;
import com.sg2.upload.cli.createbar.CreateBarService;
import com.sg2.upload.cli.createbar.CreateBarServiceImpl;
import com.sg2.upload.cli.gen2.createrun.Gen2CreateRunService;
import com.sg2.upload.cli.gen2.createrun.Gen2CreateRunValidator;
import com.sg2.upload.cli.gen2.createrun.SampleTypes;
import com.sg2.upload.cli.gen2.createrun.serialnumber.SerialNumberFormatValidator;
import com.sg2.upload.cli.gen2.domain.Pipeline;
import com.sg2.upload.cli.gen2.domain.SgacltPipeline;
import com.sg2.upload.cli.gen2.featuretoggle.FeatureToggleService;
import com.sg2.upload.cli.gen2.security.TokenInfo;
import com.sg2.upload.cli.gen2.security.TokenProvider;
import com.sg2.upload.cli.gen2.services.AccountService;
import com.sg2.upload.cli.gen2.services.AnalysisMgmtServiceImpl;
import com.sg2.upload.cli.gen2.services.GenomicDataServiceImpl;
import com.sg2.upload.cli.gen2.services.OrderService;
import com.sg2.upload.cli.gen2.services.PatientDiseaseService;
import com.sg2.upload.cli.gen2.services.ProductService;
import com.sg2.upload.cli.security.IsAuthenticated;
import com.sg2.upload.cli.services.BarFormatterServicesImpl;
import com.sg2.upload.cli.services.ClientLocalDataServices;
import com.sg2.upload.cli.services.HealthCheckService;
import com.sg2.upload.cli.to.DispatchSample;
import com.sg2.upload.cli.to.LocalClientData;
import com.sg2.upload.cli.tools.Console;
import com.sg2.upload.cli.tools.HashUtil;
import com.sg2.upload.cli.user.UserInfoService;

import io.micronaut.context.annotation.Value;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

/**
 * Picocli fills the option fields below before call runs, and the collaborating services arrive
 * through the constructor.
 */
@Command(name = "new", aliases = {"n"}, description = "New batch request analysis (run)")
public class SubCommand_New extends BaseCommand {
    private static final Logger log = LoggerFactory.getLogger(SubCommand_New.class);
    // Shared Jackson mapper with default settings, so unknown properties make parsing fail. It
    // parses a --json file into an AdeRequest and re-reads generated JSON in isGen2OnlyAnalysis;
    // the two HTTP helpers use their own lenient mappers instead.
    private static final ObjectMapper mapper = new ObjectMapper();
	// Used only to check that date cells parse; the original text is stored, not the parsed date.
	// "MM" and "dd" need two digits, so "2024-01-05" is accepted and "2024-1-5" is rejected.
	private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    
    private final AccountManager accountManager;
    private final CreateBarService createBarService;
    private final Console console;
    private final TokenProvider tokenProvider;
    private final AccountService accountService;
    private final ProductService productService;
    private final FeatureToggleService featureToggle;
    private final Gen2CreateRunService gen2Service;
    private final SubCommand_Upload uploadCommand;
    private final UserInfoService userInfoService;
    private final ClientLocalDataServices clientLocalDataServices;
    private final OrderService orderService;
    private final PatientDiseaseService patientDiseaseService;

    // When set, call takes the sample-sheet path and the JSON, pipeline and prompt branches are
    // never reached.
    @Option(names = "--sampleSheet", description = "Path to the sampleSheet file containing Samples to the Run")
    protected Path sampleSheetFile;

	// Fallback used by setupEnvironment when --ddm-host is not given.
	@Value("${sg2-ddm.host}")
    protected String defaultDdmHost;
    
    @Value("${sg2-api.client.version}")
    protected String clientVersion;

    // When given (and there is no sample sheet), the file text is sent unchanged for service
    // routing and run creation, and is also parsed into an AdeRequest.
    @Option(names = {"-j", "--json"}, descriptionKey = "new.json.desc")
    protected File jsonFile;

    // Required on the sample-sheet path; getBatchJsonContext rejects a null folder before reading
    // the sheet.
    @Option(names = {"-f", "--folder"}, description = "Path to folder containing FastQ files")
    protected Path folderPath;

    @Option(names = {"-d", "--deep"}, description = "Recurse through the folder")
    protected boolean recurse;

    // A "#Batch_N#" placeholder in this name is replaced by each batch key on the sample-sheet
    // path, so "Run_#Batch_N#" becomes "Run_2" for batch 2.
    @Option(names = {"-r", "--ref"}, description = "Run name")
    protected String runName;

    // -1 means no pipeline was given: the sample sheet must then supply Pipeline_ID, or, without a
    // sheet, the user is prompted to choose from the client's pipelines.
    @Option(names = {"-p", "--pipeline"}, description = "Pipeline ID", defaultValue = "-1")
    protected long pipelineId;

    // Default 8000. generateAdeJson rejects 0 and any value that is not a key of
    // SampleTypes.SAMPLE_TYPE_MAP.
    @Option(names = {"-s", "--sampletype"}, description = "Sample Type ID", defaultValue = "8000")
    protected static int sampleTypeId;

    // A value above zero makes setupEnvironment switch the account manager to this client before
    // anything else runs.
    @Option(names = {"-c", "--client-id"}, descriptionKey = "new.client.desc")
    protected long clientId;

    // Picocli prompts for the value when the option is given without one; if the option is absent
    // it stays null and setupEnvironment substitutes defaultDdmHost.
    @Option(names = {"-dh", "--ddm-host"}, arity = "0..1", interactive = true)
	protected String ddmHost;

    // Split on commas into key=value pairs, so "a=1,b=2" becomes the map {a=1, b=2}, which is
    // passed unchanged to every AdeRequest built here.
    @Option(names = "--pipelineParameters", description = "Pipeline Parameters Which Will Be Specified In Final Workflow Request. Usage: --pipelineParameters key1=value1,key2=value2,key3=value3", split = ",")
    protected Map<String, String> pipelineParameters;

    // One serial number for every sample; it cannot be combined with --bdsMappingFile or with a
    // Bundle_SN column in the sheet.
    @Option(names = "--bdsNumber", description = "Serial Number for all SOPHiA GENETICS bundle solutions")
    protected String bdsNumber;

    // CSV of patient_ref,BDS-number lines, read by validateAndGetBdsMapping.
    @Option(names = "--bdsMappingFile", description = "Path to the mapping file containing mapping of patient references to Serial Numbers")
    protected Path bdsMappingFile;

    // Forced to true by call whenever a sample sheet is used.
    @Option(names = "--upload", description = "Automatically start upload after creating the analysis")
    protected boolean uploadAfterCreation;
    
    @Option(names = {"-l", "--legacy"}, descriptionKey = "new.legacy.desc", defaultValue = "false")
    private boolean legacy; 

    @Inject
    private HealthCheckService healthCheckService;

    // Stores the collaborators only; no service is contacted until call runs.
    @Inject
    public SubCommand_New(
        AccountManager accountManager,
        CreateBarService createBarService,
        Console console,
        TokenProvider tokenProvider,
        AccountService accountService,
        ProductService productService,
        FeatureToggleService featureToggle,
        Gen2CreateRunService gen2Service,
        SubCommand_Upload uploadCommand,
        UserInfoService userInfoService,
        ClientLocalDataServices clientLocalDataServices,
        OrderService orderService,
        PatientDiseaseService patientDiseaseService) {
        super(console);
        this.accountManager = accountManager;
        this.createBarService = createBarService;
        this.console = console;
        this.tokenProvider = tokenProvider;
        this.accountService = accountService;
        this.productService = productService;
        this.featureToggle = featureToggle;
        this.gen2Service = gen2Service;
        this.uploadCommand = uploadCommand;
        this.userInfoService = userInfoService;
        this.clientLocalDataServices = clientLocalDataServices;
        this.orderService = orderService;
        this.patientDiseaseService = patientDiseaseService;
    }

    // Parses the sheet in two phases. First it skips lines until the data marker; then, after the
    // marker, it finds the first line containing a sample_id column and takes it as the header,
    // mapping column names to indices. Every later non-blank line becomes one validated
    // SampleSheet_V1, with optional columns left unset when absent or empty. Any rule violation
    // throws SGEx_BadRequest at the first bad row, so no partial list is returned.
    static List<SampleSheet_V1> readAndMapSampleSheet(Path sampleSheetFile, Path bdsMappingFile, String bdsNumber,
            Long pipelineId) throws IOException {
        // Checked before opening, so a missing or unreadable file gets the same "Sample Sheet
        // Issue" message that call uses, not a raw I/O error.
        if (!(Files.exists(sampleSheetFile) && Files.isReadable(sampleSheetFile))) {
            throw new SGEx_BadRequest("Sample Sheet Issue", "Sample sheet is missing or Not Readable");
        }
        List<SampleSheet_V1> sampleSheetV1s = new ArrayList<>();
        // Track the two phases: whether the data marker was seen, and whether the column header
        // row after it was seen.
        boolean foundDataHeader = false;
        boolean headerFound = false;
        // Number of header cells; every data row must split into exactly this many values.
        int headersTotal = 0;
        try (BufferedReader br = Files.newBufferedReader(sampleSheetFile, StandardCharsets.UTF_8)) {
            // Each index is -1 until its column name appears in the header row; -1 means the
            // column is absent, and the column's defaults then apply.
            int sampleIdIndex = -1;
            int captureIdIndex = -1;
            int uploadBatchIndex = -1;
            int bundleSNIndex = -1;
            int pipelineIdIndex = -1;
            int patientIdIndex = -1;
            int sisNoIndex = -1;
            int orderIdIndex = -1;
            int hpoIdIndex = -1;
            int virtualPanelIdIndex = -1;
            int geneFilterIdIndex = -1;
            int patientLockIndex = -1;
            int diseaseIdIndex = -1;
            int patientFirstNameIndex = -1;
            int patientLastNameIndex = -1;
            int patientDOBIndex = -1;
            int patientGenderIndex = -1;
            int dateCollectedIndex = -1;
            int testDateIndex = -1;
            int sampleTypeIdIndex = -1;
            int libraryTypeIndex = -1;
            String line;

            // Skip everything up to the data section marker
            while ((line = br.readLine()) != null) {
                line = line.trim();
                String[] values = line.split(",");
                // The first cell must equal the marker exactly and with matching case after the
                // line is trimmed; any lines before it are ignored.
                if (values.length > 0 && values[0].equals("[SOPHIA_DDM_Data_v1]")) {
                    foundDataHeader = true;
                    break;
                }
            }
            if (!foundDataHeader) {
                throw new SGEx_BadRequest("Sample Sheet Issue",
                        "Error: The required header '[SOPHIA_DDM_Data_v1]' was not found in the CSV file.");
            }

            // Second phase: blank lines are skipped wherever they appear, both before the header
            // row and between data rows.
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }
                String[] values = line.split(",");
                if (!headerFound) {
                    // Lines before the column header row are ignored
                    List<String> headers = Arrays.stream(values).map(String::toLowerCase)
                            .collect(Collectors.toList());
                    // Header detection is case-insensitive, so "Sample_ID" and "SAMPLE_ID" both
                    // mark the header row.
                    if (headers.contains("sample_id")) {
                        headersTotal = values.length;
                        for (int i = 0; i < values.length; i++) {
                            // Names are trimmed and lowercased before matching. A repeated column
                            // name keeps the index of its last occurrence, and any name outside
                            // this list stops parsing.
                            switch (values[i].trim().toLowerCase()) {
                                case "sample_id":
                                    sampleIdIndex = i;
                                    break;
                                case "capture_id":
                                    captureIdIndex = i;
                                    break;
                                case "upload_batch":
                                    uploadBatchIndex = i;
                                    break;
                                case "bundle_sn":
                                    bundleSNIndex = i;
                                    break;
                                case "pipeline_id":
                                    pipelineIdIndex = i;
                                    break;
                                case "patient_ref":
                                    patientIdIndex = i;
                                    break;
                                case "sis_no":
                                    sisNoIndex = i;
                                    break;
                                case "order_id":
                                    orderIdIndex = i;
                                    break;
                                case "hpo_id":
                                    hpoIdIndex = i;
                                    break;
                                case "virtual_panel_id":
                                    virtualPanelIdIndex = i;
                                    break;
                                case "gene_filter_id":
                                    geneFilterIdIndex = i;
                                    break;
                                case "patient_lock":
                                    patientLockIndex = i;
                                    break;
                                case "disease_id":
                                    diseaseIdIndex = i;
                                    break;
                                case "patient_first_name":
                                    patientFirstNameIndex = i;
                                    break;
                                case "patient_last_name":
                                    patientLastNameIndex = i;
                                    break;
                                case "patient_dob":
                                    patientDOBIndex = i;
                                    break;
                                case "patient_gender":
                                    patientGenderIndex = i;
                                    break;
                                case "test_date":
                                    testDateIndex = i;
                                    break;
                                case "date_collected":
                                    dateCollectedIndex = i;
                                    break;
                                case "sample_type_id":
                                    sampleTypeIdIndex = i;
                                    break;
                                case "library_type":
                                    libraryTypeIndex = i;
                                    break;
                                default:
                                    throw new SGEx_BadRequest("Sample Sheet Issue",
                                            "Unknown column name '" + values[i] + "' found in the CSV file.");
                            }
                        }
                        headerFound = true;
                    }
                    // The header row itself produces no sample.
                    continue;
                }
                if (sampleIdIndex == -1) {
                    throw new SGEx_BadRequest("Sample Sheet Issue", "Missing required columnName Sample_ID in CSV.");
                }

                // Only one source of BDS numbers is allowed
                int bdsCount = 0;
                if (bdsMappingFile != null) {
                    bdsCount++;
                }
                if (bdsNumber != null) {
                    bdsCount++;
                }
                if (bundleSNIndex != -1) {
                    bdsCount++;
                }
                // This runs for every data row, so a sheet with no data rows never reaches it;
                // validateAndGetBdsMapping separately rejects --bdsNumber together with
                // --bdsMappingFile.
                if (bdsCount > 1) {
                    throw new SGEx_BadRequest("Sample Sheet Issue",
                            "Please use --bdsMappingFile or --bdsNumber or Sample Sheet to pass BDS numbers.");
                }
                if (values.length == 0) {
                    break;
                }
                // For example, a three-column header followed by the row "S1,1" splits into two
                // values and is rejected.
                if (headersTotal != values.length) {
                    throw new SGEx_BadRequest("Sample Sheet Issue",
                            "Please check the data and the Defined columns, They didnt match. Please check the sample sheet data again");
                }

                SampleSheet_V1 sample = new SampleSheet_V1();
                // Sample_ID is the only column that must be non-blank in every row.
                if (values[sampleIdIndex].trim().isEmpty()) {
                    throw new SGEx_BadRequest("Data format not met",
                            "Sample sheet data under column 'Sample_ID' is empty and does not meet the required format : String");
                }
                // Underscores become hyphens, so "S_01" is stored as "S-01". Duplicate checks and
                // tag stripping later see the converted ID, which means "S_01" and "S-01" collide.
                sample.setSample_Id(values[sampleIdIndex].trim().replaceAll("_", "-"));

                // Without a Capture_ID column every sample falls into capture group 1.
                if (captureIdIndex == -1) {
                    sample.setCapture_Id(1);
                } else {
                    String captureIdString = values[captureIdIndex].trim();
                    // An empty cell fails this pattern too, so once the column exists every row
                    // needs a number in it.
                    if (!captureIdString.matches("\\d+")) {
                        throw new SGEx_BadRequest("Data format not met",
                                "Sample sheet data '" + captureIdString
                                + "' under column 'Capture_ID' does not meet the required format : Number");
                    }
                    sample.setCapture_Id(Integer.parseInt(captureIdString));
                }

                // Exactly one pipeline source is allowed: the --pipeline option or a Pipeline_ID
                // column, never both and never neither.
                if (pipelineId != -1 && pipelineIdIndex != -1) {
                    throw new SGEx_BadRequest("Sample Sheet Issue",
                            "Please use either one of --pipeline parameter or Pass Pipeline_ID in csv");
                }
                if (pipelineId == -1 && pipelineIdIndex == -1) {
                    throw new SGEx_BadRequest("Sample Sheet Issue",
                            "Pipeline data is missing. Please use either one of --pipeline parameter or Pass Pipeline_ID in csv");
                }

                // A cell that is present but empty leaves the serial number null, and
                // validateAndSetBdsNumbers later treats that sample as having none.
                if (bundleSNIndex != -1 && bundleSNIndex < values.length && !values[bundleSNIndex].isEmpty()) {
                    sample.setBundle_serialNumber(values[bundleSNIndex].trim());
                }

                // An empty Pipeline_ID cell falls to the else branch; because the check above
                // forbids --pipeline together with the column, the sample then gets -1, which
                // later pipeline lookups reject as unknown.
                if (pipelineIdIndex != -1 && pipelineIdIndex < values.length && !values[pipelineIdIndex].isEmpty()) {
                    String pipelineIdString = values[pipelineIdIndex].trim();
                    if (!pipelineIdString.matches("\\d+")) {
                        throw new SGEx_BadRequest("Data format not met",
                                "Sample sheet data '" + pipelineIdString
                                + "' under column 'Pipeline_ID' does not meet the required format : Number");
                    }
                    sample.setPipeline_Id(Long.parseLong(pipelineIdString));
                } else {
                    sample.setPipeline_Id(pipelineId);
                }

                if (patientIdIndex != -1 && patientIdIndex < values.length && !values[patientIdIndex].isEmpty()) {
                    sample.setPatient_Ref(values[patientIdIndex].trim());
                }

                if (sisNoIndex != -1 && sisNoIndex < values.length && !values[sisNoIndex].isEmpty()) {
                    sample.setSis_No(values[sisNoIndex].trim());
                }

                // A null batch makes groupSamplesByBatch fall back to the capture ID. It also lets
                // getBatchJsonContext merge split libraries, which it decides from the first row
                // only.
                if (uploadBatchIndex != -1 && uploadBatchIndex < values.length && !values[uploadBatchIndex].isEmpty()) {
                    String uploadBatchIdString = values[uploadBatchIndex].trim();
                    if (!uploadBatchIdString.matches("\\d+")) {
                        throw new SGEx_BadRequest("Data format not met",
                                "Sample sheet data '" + uploadBatchIdString
                                + "' under column 'Upload_Batch' does not meet the required format : Number");
                    }
                    sample.setUpload_batch(Integer.parseInt(uploadBatchIdString));
                } else {
                    sample.setUpload_batch(null);
                }

                if (orderIdIndex != -1 && orderIdIndex < values.length && !values[orderIdIndex].isEmpty()) {
                    sample.setOrderId(values[orderIdIndex].trim());
                }

                if (hpoIdIndex != -1 && hpoIdIndex < values.length && !values[hpoIdIndex].isEmpty()) {
                    String hpoIds = values[hpoIdIndex].trim();
                    // One or more digit groups joined by single hyphens: "123" and "123-456" pass,
                    // while "123-" and "123,456" fail.
                    if (!hpoIds.matches("^\\d+(?:-\\d+)*$")) {
                        throw new SGEx_BadRequest("Data format not met",
                                "Sample sheet data: \"" + hpoIds
                                + "\" under column 'HPO_ID' does not meet the required format of IDs separated by hyphens (e.g., 123-456).");
                    }
                    sample.setPhenoTypeIds(hpoIds);
                }

                if (virtualPanelIdIndex != -1 && virtualPanelIdIndex < values.length
                        && !values[virtualPanelIdIndex].isEmpty()) {
                    String virtualPanelIdString = values[virtualPanelIdIndex].trim();
                    if (!virtualPanelIdString.matches("\\d+")) {
                        throw new SGEx_BadRequest("Data format not met",
                                "Sample sheet data : '" + virtualPanelIdString
                                + "' under column 'Virtual_Panel_ID' does not meet the required format : Number");
                    }
                    sample.setVirtualPanelId(virtualPanelIdString);
                }

                if (geneFilterIdIndex != -1 && geneFilterIdIndex < values.length
                        && !values[geneFilterIdIndex].isEmpty()) {
                    String geneFilterIdString = values[geneFilterIdIndex].trim();
                    if (!geneFilterIdString.matches("\\d+")) {
                        throw new SGEx_BadRequest("Data format not met",
                                "Sample sheet data : '" + geneFilterIdString
                                + "' under column 'Gene_Filter_ID' does not meet the required format : Number");
                    }
                    sample.setGeneFilterId(geneFilterIdString);
                }

                if (patientLockIndex != -1 && patientLockIndex < values.length && !values[patientLockIndex].isEmpty()) {
                    String lockVal = values[patientLockIndex].trim();
                    // Only the exact strings "0" and "1" are accepted; they are stored as text.
                    if (!lockVal.equals("0") && !lockVal.equals("1")) {
                        throw new SGEx_BadRequest("Data format not met",
                                "Sample sheet data : '" + lockVal
                                + "' under column 'Patient_Lock' does not meet the required values among '1' or '0'");
                    }
                    sample.setPatientLock(lockVal);
                }

                if (diseaseIdIndex != -1 && diseaseIdIndex < values.length && !values[diseaseIdIndex].isEmpty()) {
                    String diseaseIds = values[diseaseIdIndex].trim();
                    // Same hyphen-joined digit format as HPO_ID, for example "12-34".
                    if (!diseaseIds.matches("^\\d+(?:-\\d+)*$")) {
                        throw new SGEx_BadRequest("Data format not met",
                                "Sample sheet data : '" + diseaseIds
                                + "' under column 'Disease_ID' does not meet the required format of Ids separated by hyphens (e.g., 123-456).");
                    }
                    sample.setDiseasesIds(diseaseIds);
                }

                if (patientFirstNameIndex != -1 && patientFirstNameIndex < values.length
                        && !values[patientFirstNameIndex].isEmpty()) {
                    sample.setPatientFirstName(values[patientFirstNameIndex].trim());
                }

                if (patientLastNameIndex != -1 && patientLastNameIndex < values.length
                        && !values[patientLastNameIndex].isEmpty()) {
                    sample.setPatientLastName(values[patientLastNameIndex].trim());
                }

                if (patientDOBIndex != -1 && patientDOBIndex < values.length && !values[patientDOBIndex].isEmpty()) {
                    // Validated with DATE_FORMATTER; parsing failures are rethrown as
                    // SGEx_BadRequest naming the column.
                    String dob = values[patientDOBIndex].trim();
                    try {
                        LocalDate.parse(dob, DATE_FORMATTER);
                        sample.setPatientDOB(dob);
                    } catch (DateTimeParseException e) {
                        throw new SGEx_BadRequest("Data format not met",
                                "Sample sheet data : '" + dob
                                + "' under column 'Patient_DOB' does not meet the required format yyyy-MM-dd.");
                    }
                }

                if (patientGenderIndex != -1 && patientGenderIndex < values.length
                        && !values[patientGenderIndex].isEmpty()) {
                    // Uppercased before the check, so "m" is accepted and stored as "M".
                    String gender = values[patientGenderIndex].trim().toUpperCase();
                    if (!gender.equals("M") && !gender.equals("F") && !gender.equals("U")) {
                        throw new SGEx_BadRequest("Data format not met",
                                "Sample sheet data : '" + gender
                                + "' under column 'Patient_Gender' does not meet the required values among 'M', 'F', or 'U'.");
                    }
                    sample.setPatientGender(gender);
                }

                if (testDateIndex != -1 && testDateIndex < values.length && !values[testDateIndex].isEmpty()) {
                    String testDate = values[testDateIndex].trim();
                    try {
                        LocalDate.parse(testDate, DATE_FORMATTER);
                        sample.setTestDate(testDate);
                    } catch (DateTimeParseException e) {
                        throw new SGEx_BadRequest("Data format not met",
                                "Sample sheet data : '" + testDate
                                + "' under column 'Test_Date' does not meet the required format yyyy-MM-dd.");
                    }
                }

                if (dateCollectedIndex != -1 && dateCollectedIndex < values.length
                        && !values[dateCollectedIndex].isEmpty()) {
                    String dateCollected = values[dateCollectedIndex].trim();
                    try {
                        LocalDate.parse(dateCollected, DATE_FORMATTER);
                        sample.setDateCollected(dateCollected);
                    } catch (DateTimeParseException e) {
                        throw new SGEx_BadRequest("Data format not met",
                                "Sample sheet data: '" + dateCollected
                                + "' under column 'Date_Collected' does not meet a valid date format (e.g., yyyy-MM-dd).");
                    }
                }

                if (sampleTypeIdIndex != -1 && sampleTypeIdIndex < values.length
                        && !values[sampleTypeIdIndex].isEmpty()) {
                    String sampleTypeIdString = values[sampleTypeIdIndex].trim();
                    if (!sampleTypeIdString.matches("\\d+")) {
                        throw new SGEx_BadRequest("Data format not met",
                                "Sample sheet data '" + sampleTypeIdString
                                + "' under column 'Sample_Type_ID' does not meet the required format : Number");
                    }
                    // The value must be all digits and also a key of SAMPLE_TYPE_MAP, so an
                    // unknown number such as 99999 fails even though it is numeric.
                    if (!SampleTypes.SAMPLE_TYPE_MAP.containsKey(Long.parseLong(sampleTypeIdString))) {
                        throw new SGEx_BadRequest("Data values not met",
                                "Sample sheet data '" + sampleTypeIdString
                                + "' under column 'Sample_Type_ID' does not match any known SampleTypes. Please see the documentation for valid values.");
                    }
                    sample.setSampleTypeId(Long.parseLong(sampleTypeIdString));
                }

                // "-" in the Library_Type column means no library type
                if (libraryTypeIndex != -1 && libraryTypeIndex < values.length
                        && !values[libraryTypeIndex].trim().isEmpty()
                        && !"-".equals(values[libraryTypeIndex].trim())) {
                    // Matched after uppercasing against LIBRARY_TYPE_SET; the stored value is the
                    // LIBRARY_TYPE_MAP entry for that key, which later code compares with
                    // LIBRARY_GROUP pairs.
                    String libraryType = values[libraryTypeIndex].trim().toUpperCase();
                    if (!SampleTypes.LIBRARY_TYPE_SET.contains(libraryType)) {
                        throw new SGEx_BadRequest("Data format not met",
                                "Sample sheet data: '" + libraryType
                                + "' under column 'Library_Type' is not valid. Expected one of "
                                + SampleTypes.LIBRARY_TYPE_SET);
                    }
                    sample.setLibraryType(SampleTypes.LIBRARY_TYPE_MAP.get(libraryType));
                }

                sampleSheetV1s.add(sample);
            }
        } catch (IOException ex) {
            log.error("Error while reading sample sheet data", ex);
            throw new SGEx_BadRequest("Sample Sheet Issue",
                    "Error reading sample sheet with utf-8 encoding : " + ex.getMessage());
        }
        // A marker with no header row after it is rejected here. A header with no data rows
        // returns an empty list, which getBatchJsonContext rejects.
        if (!headerFound) {
            throw new SGEx_BadRequest("Sample Sheet Issue", "Missing required columnName Sample_ID in CSV.");
        }
        return sampleSheetV1s;
    }

    // Entry point. It returns 0 on success, 1 when any exception was handled by handleException,
    // or the upload command's status when an upload runs.
    @IsAuthenticated
    @Override
    public Integer call() {
        try {
            log.info("Starting analysis with client version: {}", clientVersion);
            // Resolves the DDM host and switches the client account before any other step, so the
            // lookups that follow run against the chosen account.
            setupEnvironment();
            if (sampleSheetFile != null) {
                log.info("Forcing to use Platform Services and Setting flag to Upload due to Sample sheet used here");
                // A sample sheet always uses platform services and always uploads, whatever flags
                // were passed.
                gen2Forced = true;
                uploadAfterCreation = true;
                if (Files.exists(sampleSheetFile) && Files.isReadable(sampleSheetFile)) {
                    // The sheet is identified by the hash HashUtil returns for it; saved progress
                    // is looked up under that key.
                    String md5Hash = HashUtil.getMD5(sampleSheetFile.toFile().getAbsolutePath());
                    SampleSheetInfo sampleSheetInfo = getSampleSheetInfo(md5Hash);
                    // No saved info means a fresh sheet, so every batch is built; saved info means
                    // an earlier run stopped part-way, and only its pending batches are processed.
                    if (sampleSheetInfo == null) {
                        log.info("New Sample Sheet is presented.");
                        return processSampleSheetInfo(sampleSheetInfo , true);
                    } else {
                        log.info("Sample sheet already used so will resume run ");
                        return processSampleSheetInfo(sampleSheetInfo , false);
                    }
                } else {
                    throw new SGEx_BadRequest("Sample Sheet Issue", "Sample sheet is missing or Not Readable");
                }
            }

            String jsonContent;
            AdeRequest context;

            // For the non-sheet paths, the JSON text decides routing in shouldUseGen2, while the
            // parsed AdeRequest is what the platform service receives.
            if (jsonFile != null) {
                jsonContent = FileUtils.readFileToString(jsonFile, StandardCharsets.UTF_8);
                context = mapper.readValue(jsonContent, AdeRequest.class);
            } else {
                // generateJsonContent runs first and performs the sample-type checks;
                // generateAdeRequest then rebuilds the same request as an object without repeating
                // them.
                Pipeline selectedPipeline = selectPipeline(pipelineId);
                jsonContent = generateJsonContent(selectedPipeline);
                context = generateAdeRequest(selectedPipeline);
            }


            long barId = executeAnalysis(context, jsonContent);
            log.info("Run created with ID: {}", barId);
            // Only a positive run id leads either to an immediate upload, whose exit status
            // becomes the command's result, or to the printed hint.
            if (barId > 0 && uploadAfterCreation) {
                log.info("Starting upload after analysis creation");
                uploadCommand.setBarId(barId);
                return uploadCommand.processUploads(barId);
            }
            else if (barId > 0) {
                console.info("\u250c\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2510");
                console.info("\u2502 Please use the below command to complete the upload file process                    \u2502");
                console.info("\u2502                                                                                     \u2502");
                console.info("\u2502 python3 sg-upload-v2-wrapper.py upload -i " + barId
                        + "                                 \u2502");
                console.info("\u2502                                                                                     \u2502");
                console.info("\u2502 If you are running the \"new\" command with the \"--folder\" option, then you can add   \u2502");
                console.info("\u2502 the '--upload' option to this command to create and upload the run in one command.  \u2502");
                console.info("\u2514\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2518");
                console.info("Run successfully created with id " + barId);
            }
            
            return 0;
        } catch (Exception e) {
            handleException(e);
            return 1;
        }
    }

    // Creates one run per capture batch. Each batch's pending state is persisted as soon as its
    // run exists, so an interruption leaves only the unfinished batches for the next call. All
    // runs are created before any upload starts.
    private int processSampleSheetInfo(SampleSheetInfo sampleSheetInfo, boolean newSampleSheet) throws Exception {
    	long barId;
    	List<Long> barIds = new ArrayList<>();
        String md5Hash =  HashUtil.getMD5(sampleSheetFile.toString());
        Map<Integer, AdeRequest> mapCaptureIdsAndBatchJsons;
        // For a fresh sheet, every batch key is recorded as pending and saved before any run is
        // created, so even a failure on the first batch leaves resumable state.
        if (newSampleSheet) {
            mapCaptureIdsAndBatchJsons = getBatchJsonContext();
            sampleSheetInfo = new SampleSheetInfo(md5Hash, sampleSheetFile.getFileName().toString(),
                        mapCaptureIdsAndBatchJsons.keySet()
                );
            persistSampleSheetInfo(md5Hash, sampleSheetInfo);
            console.info("Sample sheet found with the batches : " + mapCaptureIdsAndBatchJsons.keySet());
        } else {
            // On resume, the full sheet is parsed and validated again, then cut down to the
            // batches still pending.
            Set<Integer> pendingCaptureIdsToUpload = sampleSheetInfo.getPendingCaptureIdsToUpload();
            mapCaptureIdsAndBatchJsons = getCaptureIdsAndBatchJsonContextMap(pendingCaptureIdsToUpload);
            console.info("Sample sheet taken with the batches : " + mapCaptureIdsAndBatchJsons.keySet());
        }
        // The loop removes entries from this copy rather than from the map built above.
        Map<Integer, AdeRequest> copyOfMapCaptureIdsAndBatchJsons = new HashMap<>(mapCaptureIdsAndBatchJsons);
        Iterator<Map.Entry<Integer, AdeRequest>> iterator = copyOfMapCaptureIdsAndBatchJsons.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<Integer, AdeRequest> entry = iterator.next();
            console.info("Processing Sample Sheet for batch : " + entry.getKey());
            AdeRequest adeRequest = entry.getValue();

            // Orders are registered before the run is created. Patient_Ref is used when set,
            // otherwise the user reference, for example the Sample_ID-based reference the builder
            // produced.
            List<Analysis> analyses = adeRequest.getRequest().getAnalyses();
            if (!analyses.isEmpty()) {
                for (Analysis analysis : analyses) {
                    AnalysisDefinition def = analysis.getDefinition();
                    String orderId = def.getOrderId();
                    if (orderId != null && !orderId.isEmpty()) {
                        orderService.addOrder(
                                def.getPatientRef() != null ? def.getPatientRef() : def.getUserRef(),
                                orderId,
                                def.getVirtualPanelId(),
                                def.getHpoIds(),
                                def.getGeneFilterId(),
                                def.isPatientLock(),
                                null,
                                null
                        );
                    }
                }
            }
            // The request is serialised again so that shouldUseGen2 can inspect its JSON form.
            barId = executeAnalysis(entry.getValue(), JsonUtil.toJson(entry.getValue()));
            log.info("Run created with ID: {}", barId);
            barIds.add(barId);
            // Marks this batch as done and saves at once; if a later batch throws, this one is not
            // recreated on the next run.
            sampleSheetInfo.getPendingCaptureIdsToUpload().remove(entry.getKey());
            persistSampleSheetInfo(md5Hash, sampleSheetInfo);
            iterator.remove();
        }
        log.info("Removing the sample sheet as processing is done");
        // Saved state is deleted only after every batch has a run; uploads that follow are not
        // tracked by it.
        removeSampleSheetsCompletely(md5Hash);
        console.info("Sample sheet processed successfully and Created runs");
        // Uploads run one run at a time in creation order; an upload status of 2 stops the loop
        // and skips the remaining runs.
        for (long bId : barIds) {
            if (bId > 0 && uploadAfterCreation) {
                log.info("Starting upload for the run with ID: {}", bId);
            	uploadCommand.setBarId(bId);
                int exitStatus = uploadCommand.processUploads(bId);
                if (exitStatus == 2) {
                    return 2;
                }
            }
        }
        if (!uploadAfterCreation) {
            console.info("NOTE: Please run the Upload command to upload the fastq files.");
        }
        return 0;
    }
    
    // Rebuilds every batch from the sheet, then keeps only the given capture IDs; a null or empty
    // set keeps every batch.
    private Map<Integer, AdeRequest> getCaptureIdsAndBatchJsonContextMap (Set<Integer> captureIdsToUpload) throws IOException {
        Map<Integer, AdeRequest> batchJsonMap = getBatchJsonContext();
        if (captureIdsToUpload != null && !captureIdsToUpload.isEmpty()) {
            batchJsonMap.keySet().retainAll(captureIdsToUpload);
        }
        return batchJsonMap;
    }
    
    private void persistSampleSheetInfo (String fileName, SampleSheetInfo sampleSheetInfo) throws JsonProcessingException {
        // Saves progress under the sheet hash, passed here as fileName.
        clientLocalDataServices.persistSampleSheetInfo(fileName, sampleSheetInfo);
    }

    private void removeSampleSheetsCompletely(String fileName) {
        // Deletes the saved progress for the sheet hash passed as fileName.
        clientLocalDataServices.removeSampleSheetsCompletely(fileName);
    }
    
    private SampleSheetInfo getSampleSheetInfo (String sampleSheetFile) throws JsonProcessingException {
        // Returns null when nothing is saved for this hash, which call treats as a fresh sheet.
        return clientLocalDataServices.getSampleSheetInfo(sampleSheetFile);
    }

    // Builds one AdeRequest per batch key. The order of steps matters: duplicate IDs are checked
    // on raw rows, BDS numbers are set, SIS numbers are checked, split libraries are merged into
    // shared capture IDs, and only then are pipelines validated and rows grouped, so both of those
    // see the merged IDs.
    private Map<Integer, AdeRequest> getBatchJsonContext() throws IOException {
        // Initialize a map to store batch id and corresponding AdeRequest
        Map<Integer, AdeRequest> captureIdAndAdeRequestMap = new HashMap<>();

        // Checked before the sheet is read, so a missing folder fails fast without any service
        // calls.
        if (folderPath == null) {
            throw new SGEx_BadRequest("Missing input", "--folder must be provided");
        }

        // Read and map data from the sample sheet, BDS mapping file, and BDS number
        List<SampleSheet_V1> sampleSheetV1s = readAndMapSampleSheet(sampleSheetFile, bdsMappingFile, bdsNumber, pipelineId);

        // Ensure that the sample sheet contains data
        if (sampleSheetV1s.isEmpty()) {
            throw new SGEx_BadRequest("Missing Sample sheet Data", "Sample sheet has no data");
        }
        // Runs before merging, while each row still carries its own capture ID.
        validateSampleIdDuplicates(sampleSheetV1s);
        // Validate and set BDS numbers for the samples
        validateAndSetBdsNumbers(sampleSheetV1s);

        // Validate SIS numbers for uniqueness and availability
        validateSisNos(sampleSheetV1s);

        // Without upload batches, split libraries of the same sample are merged into the same capture group;
        // the list is mutated in place.
        if (sampleSheetV1s.get(0).getUpload_batch() == null) {
            // Only the first row is inspected. Merging rewrites capture IDs in place, so it must
            // run before grouping.
            mergeGroupSamplesToSameBatch(sampleSheetV1s);
        }

        // Validate that the pipelines of each batch, as merged, belong to a single sequencer
        validatePipelineIds(sampleSheetV1s);
        
        // Group samples by batch, considering both explicitly assigned and default capture IDs
        Map<Integer, List<SampleSheet_V1>> groupedSamplesByBatch = groupSamplesByBatch(sampleSheetV1s);

        // Fetch the token information required for generating ADE requests
        TokenInfo tokenInfo = tokenProvider.getTokenInfo();

        // Iterate through each batch to generate and collect the ADE JSON content
        for (Map.Entry<Integer, List<SampleSheet_V1>> entry : groupedSamplesByBatch.entrySet()) {
            // Batch key taken from Upload_Batch when set, otherwise from the merged Capture_ID.
            Integer batchRun = entry.getKey();
            List<SampleSheet_V1> sampleSheetList = entry.getValue();

            log.info("Generating ADE Json for Batch run: {}", batchRun);

            String batchRunName = runName;
            // Without the placeholder every batch gets the same run name.
            if (runName != null && !runName.isEmpty() && runName.contains("#Batch_N#")) {
                batchRunName = batchRunName.replace("#Batch_N#", (""+batchRun));
            }

            // Build the ADE request object using the provided parameters
            AdeRequest adeRequest = AdeRequestBuilder.builder()
                    .runName(batchRunName)
                    .folderPath(folderPath)
                    .recurse(recurse)
                    .clientId(tokenInfo.getClientId())
                    .userId(tokenInfo.getUserId())
                    .pipeline(selectPipeline(sampleSheetList.get(0).getPipeline_Id()))
                    .sampleTypeId(sampleTypeId)
                    .pipelineParameters(pipelineParameters)
                    .sampleSheetList(sampleSheetList)
                    .build();

            // Convert the ADE request object to a JSON string
            String jsonContent = JsonUtil.toJson(adeRequest);

            // Log the generated JSON for debugging purposes
            log.info("Generated ADE JSON:\n{}", jsonContent);

            // A HashMap, so batches are later processed in hash order, not in sheet order.
            captureIdAndAdeRequestMap.put(batchRun, adeRequest);
        }

        return captureIdAndAdeRequestMap;
    }

    // Gives split libraries of the same sample one shared capture ID so that they fall into one
    // batch. For example, a base ID S1 with a typeA row at capture 3 and a typeB row at capture 1
    // ends with both rows at capture 1. Rows whose resolved type is in no LIBRARY_GROUP pair keep
    // their capture ID.
    public void mergeGroupSamplesToSameBatch(List<SampleSheet_V1> sampleSheetV1s) {
        // 1) Group by “base” Sample ID (strip trailing -<tag> when needed)
        Map<String, List<SampleSheet_V1>> grouped = sampleSheetV1s.stream()
                .filter(s -> s.getCapture_Id() != null) // Null capture ID cannot be grouped.
                .collect(Collectors.groupingBy(this::baseSampleId));

        // 2) For each group, for each library-type pair, merge min captureId
        grouped.values().forEach(group -> {
            // Each pair is handled on its own, so a sample whose rows span two pairs can end up in
            // two different capture groups.
            SampleTypes.LIBRARY_GROUP.forEach((typeA, typeB) -> {
                // find min captureId among the two tag types
                int minId = group.stream()
                        .filter(s -> matchesType(s, typeA, typeB))
                        .mapToInt(SampleSheet_V1::getCapture_Id)
                        .min()
                        .orElse(Integer.MAX_VALUE); // none present

                // MAX_VALUE is the "no rows matched" sentinel, so a group without this pair is
                // left untouched.
                if (minId != Integer.MAX_VALUE) {
                    // rewrite those samples’ captureId to minId
                    group.stream()
                            .filter(s -> matchesType(s, typeA, typeB))
                            .forEach(s -> s.setCapture_Id(minId));
                }
            });
        });
    }

    /** Strip a trailing “-<tag>” if present in the sample ID. */
    private String baseSampleId(SampleSheet_V1 s) {
        // With a Library_Type column the sample keeps its full ID, so rows are grouped only by
        // identical Sample_ID.
        if (s.getLibraryType() != null) {
            // tag is in its own column, so no stripping
            return s.getSample_Id();
        } else {
            String raw = s.getSample_Id();
            int idx = raw.lastIndexOf('-');
            // idx > 0 rejects an ID that starts with a hyphen. "S1-<tag>" becomes "S1" only when
            // <tag> is in LIBRARY_TYPE_SET_VALUE; other suffixes stay part of the ID.
            if (idx > 0) {
                String suffix = raw.substring(idx + 1);
                if (SampleTypes.LIBRARY_TYPE_SET_VALUE.contains(suffix)) {
                    return raw.substring(0, idx);
                }
            }
            return raw;
        }
    }

    /** Returns the library type tag whether in its own field or in the ID. */
    private String resolveType(SampleSheet_V1 s) {
        // The column value is the mapped LIBRARY_TYPE_MAP value, while the suffix form returns the
        // raw tag; both are compared as-is with the LIBRARY_GROUP types.
        if (s.getLibraryType() != null) {
            return s.getLibraryType();
        }
        // else look for trailing tag
        String raw = s.getSample_Id();
        int idx = raw.lastIndexOf('-');
        if (idx > 0) {
            String suffix = raw.substring(idx + 1);
            if (SampleTypes.LIBRARY_TYPE_SET_VALUE.contains(suffix)) {
                return suffix;
            }
        }
        return null;
    }

    /** True if this sample has one of the two given types. */
    private boolean matchesType(SampleSheet_V1 s, String typeA, String typeB) {
        // Samples with no resolvable type never match, so merging skips them.
        String type = resolveType(s);
        return type != null && (type.equals(typeA) || type.equals(typeB));
    }

    // Without a library type the key is the Sample_ID; with one it is Sample_ID + "-" + type. A
    // row "S1-T" with no type therefore collides with a row "S1" whose type is T, because both
    // produce the key "S1-T".
    private void validateSampleIdDuplicates(List<SampleSheet_V1> sampleSheetV1s) {
        Set<String> sampleIdSet = new HashSet<>();
        for (SampleSheet_V1 sampleSheetV1 : sampleSheetV1s) {
            if (sampleSheetV1.getLibraryType() == null) {
                if (sampleIdSet.contains(sampleSheetV1.getSample_Id())) {
                    throw new SGEx_BadRequest("Sample Sheet Issue", "Duplicate Sample_ID present in the Sample Sheet : " + sampleSheetV1.getSample_Id());
                }
                sampleIdSet.add(sampleSheetV1.getSample_Id());
            } else {
                // with Library type it can be the same Sample Id , the combination should be unique
                if (sampleIdSet.contains(sampleSheetV1.getSample_Id() + "-" + sampleSheetV1.getLibraryType())) {
                    throw new SGEx_BadRequest("Sample Sheet Issue", "Duplicate Sample_ID present in the Sample Sheet : " + sampleSheetV1.getSample_Id() + " with TAG : " + sampleSheetV1.getLibraryType());
                }
                sampleIdSet.add(sampleSheetV1.getSample_Id() + "-" + sampleSheetV1.getLibraryType());
            }
        }
    }

    private void validateSisNos(List<SampleSheet_V1> sampleSheetV1s) {
        // The SIS check depends on the account that matches the token's client: only sequencing
        // partners and core labs have their numbers checked.
        SVCUser svcUser = userInfoService.requestUserInfo();
        TokenInfo tokenInfo = tokenProvider.getTokenInfo();
        Long clientId = tokenInfo.getClientId();

        // The first account for the token's client that is active and not expired is used; if none
        // exists, the sheet is rejected even when no row carries a Sis_No.
        Account clientAccount = svcUser.accounts.stream()
                .filter(account -> account.client.id == clientId && !account.isExpired() && account.isActive())
                .findFirst()
                .orElseThrow(() -> new SGEx_BadRequest("No active account found related to the client " + clientId));

        List<Role> roles = clientAccount.roles;
        // For other users Sis_No values are not checked at all, and even duplicates pass.
        if (! (clientAccount.client.sequencingPartner || (roles != null && roles.stream().anyMatch(role -> "ID_CORE_LAB".equals(role.code)))) ) {
            // connected user is not either a SIS sequencing partner nor a core lab so we cannot load dispatchSamples
            log.info("Connected user is not a SIS sequencing partner or a dispatch core lab");
            return;
        }
        log.info("Connected is either a SIS sequencing partner or a dispatch core lab");

        // The accepted SIS numbers are the "created" items of in-progress purchase orders, plus the
        // dispatch sample numbers for a dispatch admin or a core lab.
        Set<String> availableSisNos = fetchAvailableSisNumbers(clientId);
        // roles may be null here when the client is a sequencing partner: no role is held then.
        if (roles == null || roles.stream().noneMatch(role -> "ID_ADMIN".equals(role.code) || "ID_CORE_LAB".equals(role.code))) {
            // Only the purchase-order numbers are accepted in this case.
            log.info("Skipping load of DispatchSample data: the user is not a dispatch admin, nor a core lab");

        } else {
            // Dispatch numbers are added to the purchase-order numbers; if that call fails it
            // contributes nothing.
            availableSisNos.addAll(fetchDispatchSampleData());
        }

        Set<String> sisNosInSheet = new HashSet<>();
        // Check for valid SIS Number and duplicates in the sample sheet, SIS Number is optional
        for (SampleSheet_V1 sampleSheetV1 : sampleSheetV1s) {
            if (sampleSheetV1.getSis_No() != null && !sampleSheetV1.getSis_No().isEmpty()) {
                // Blank Sis_No values are skipped, so any number of rows may leave it empty, but a
                // filled value may appear only once and must be in the available set.
                if (sisNosInSheet.contains(sampleSheetV1.getSis_No())) {
                    throw new SGEx_BadRequest("Sample Sheet Issue", "Duplicate Sis No: " + sampleSheetV1.getSis_No() + " passed in the Sample Sheet, Please add a new one or leave it blank");
                }
                if (!availableSisNos.contains(sampleSheetV1.getSis_No())) {
                    throw new SGEx_BadRequest("Sample Sheet Issue", "Invalid Sis No: " + sampleSheetV1.getSis_No() + " passed in the Sample Sheet");
                }
                sisNosInSheet.add(sampleSheetV1.getSis_No());
            }
        }
    }

    // Collects SIS numbers from items in status created across the client's in-progress purchase
    // orders; a null list yields an empty set, so any filled Sis_No is then rejected.
    private Set<String> fetchAvailableSisNumbers(Long clientId) {
        Set<String> availableSisNos = new HashSet<>();
        List<SISPurchaseOrder> pos = this.getSequencingPartnerPurchaseOrders(SISPurchaseOrder.Status.inprogress, clientId);
        if (pos != null) {
            pos.forEach(po -> po.getPurchaseOrderItems().stream()
                    .filter(poi -> SISPurchaseOrderItem.Status.created == poi.getStatus())
                    .forEach(poi -> availableSisNos.add(poi.getSisNumber())));
        }
        return availableSisNos;
    }

    // Fetches the dispatch sample numbers from the base URL of the current client account, using
    // the token and bearer headers. Any non-200 reply or I/O error returns an empty set instead of
    // throwing.
    private Set<String> fetchDispatchSampleData() {
        // retrieve client account
        UserClientAccount userClientAccount = accountManager.currentAccount();
        LocalClientData clientData = userClientAccount.clientData;
        // retrieve tokens
        TokenInfo tokenInfo = tokenProvider.getTokenInfo();
        String sgaUrl = clientData.base_url;
        String endpoint = sgaUrl + "/api/idispatch/v1/sample-upload-metadata";
        Request request = new Request.Builder()
                .url(endpoint)
                .header("no-cache", "no-cache")
                .header("Accept", "application/json")
                .header("X-Auth-Token", tokenInfo.getToken())
                .header("Authorization", tokenInfo.getBearerToken())
                .get()
                .build();
        try (Response response = SG2HttpOkhttpHelper.getHttp_client().newCall(request).execute()) {
            logger.debug("headers:" + request.headers().names());
            switch (response.code()) {
                case 200:
                    String jsonOutput = response.body().string();
                    logger.debug("JSON is = \n{}", jsonOutput);
                    // Unknown properties in the reply are ignored; only each sample's number is
                    // kept.
                    List<DispatchSample> dispatchSamples = new ObjectMapper()
                            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                            .readValue(jsonOutput, new TypeReference<List<DispatchSample>>() {
                            });
                    logger.info("Fetching dispatchSamples for the client {} ", dispatchSamples);
                    return dispatchSamples.stream()
                            .map(DispatchSample::getSampleNumber)
                            .collect(Collectors.toSet());
                // Every other status code falls through to the empty set at the end.
                default:
                    break;
            }
        } catch (IOException e) {
            logger.warn("Could not reach endpoint : {}", endpoint, e);
        }
        return new HashSet<>();
    }

    // Asks the account's DDM host for the partner's purchase orders in the given status,
    // authenticating with the admin token, the target token and the stored MAC address. Unlike the
    // dispatch lookup, any failure throws SGEx_DdmSvcAuthError, which stops sheet processing.
    private List<SISPurchaseOrder> getSequencingPartnerPurchaseOrders(SISPurchaseOrder.Status status, Long clientId) {
        // retrieve client account
        UserClientAccount userClientAccount = accountManager.currentAccount();
        LocalClientData clientData = userClientAccount.clientData;
        // retrieve tokens
        TokenInfo tokenInfo = tokenProvider.getTokenInfo();
        String jwt = tokenInfo.getTokenAdmin();
        String ddmHost = clientData.ddmHost; // DDM URL to call the POs api
        String macAddress = clientData.mac_address;
        String tokenSgaTarget= tokenInfo.getTokenSgaTarget();
        // For client 42 and status inprogress this produces the path
        // "/ddm/svc/sis/partner/42/pos?status=inprogress" on the DDM host.
        String endpoint = ddmHost + "/ddm/svc/sis/partner/" + clientId + "/pos?status=" + status.name();
        Request request = new Request.Builder()
                .url(endpoint)
                .header("no-cache", "no-cache")
                .header("Accept", "application/json")
                .header("X-Auth-DDM", tokenSgaTarget)
                .header("X-Auth-Token", jwt)
                .header("X-Auth-UUID", macAddress)
                .get()
                .build();

        try (Response response = SG2HttpOkhttpHelper.getHttp_client().newCall(request).execute()) {
            logger.debug("headers:" + request.headers().names());
            switch (response.code()) {
                case 200:
                    String jsonOutput = response.body().string();
                    logger.debug("JSON is = \n{}", jsonOutput);
                    List<SISPurchaseOrder> sisPurchaseOrders = new ObjectMapper()
                            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                            .readValue(jsonOutput, new TypeReference<List<SISPurchaseOrder>>() {
                            });
                    logger.info("Fetching SISPurchaseOrders for the client {} ", sisPurchaseOrders);
                    return sisPurchaseOrders;
                default:
                    break;
            }
        } catch (IOException e) {
            logger.warn("Could not reach endpoint : {}", endpoint, e);
        }

        // Reached both for non-200 replies and after a logged I/O error.
        throw new SGEx_DdmSvcAuthError("Could not load user DDM SVC service:" + endpoint);
    }

    // Order of precedence: with no option, only Bundle_SN values already in the sheet are
    // format-checked. "*" applies one number to every sample. Otherwise each sample gets the
    // mapping entry for its Patient_Ref, or null when it has none.
    private void validateAndSetBdsNumbers(List<SampleSheet_V1> sampleSheetV1s) throws IOException {
        Map<String, String> sampleBdsNumbers = validateAndGetBdsMapping();
        // An empty map means neither option was given, or the mapping file had no lines; sheet
        // Bundle_SN values are then only format-checked and left as they are.
        if (sampleBdsNumbers.isEmpty()) {
            log.info("BDS flag --bdsMappingFile and --bdsNumber is not used");
            sampleSheetV1s.forEach(sampleSheetV1 -> {
                if (sampleSheetV1.getBundle_serialNumber() != null) {
                    // validate the format
                    SerialNumberFormatValidator.validateBdsNumber(sampleSheetV1.getBundle_serialNumber());
                }
            });
            return;
        } else if (sampleBdsNumbers.get("*") != null){
            String bdsNumber = sampleBdsNumbers.get("*");
            log.info("Applying BDS number -- {} to all samples", bdsNumber);
            // This overwrite cannot clash with sheet values, because readAndMapSampleSheet rejects
            // --bdsNumber combined with a Bundle_SN column.
            sampleSheetV1s.forEach(sampleSheetV1 -> sampleSheetV1.setBundle_serialNumber(bdsNumber));
            return;
        }
        // The mapping file is keyed by patient_ref.
        sampleSheetV1s.forEach(sampleSheetV1 -> sampleSheetV1.setBundle_serialNumber(sampleBdsNumbers.get(sampleSheetV1.getPatient_Ref())));
    }

    // Ensures that each batch's pipelines share one sequencer. For example, batch 1 with pipelines
    // 10 and 11 on different sequencers is rejected and the message lists both IDs. A pipeline not
    // available to the client throws IllegalArgumentException from findPipelineById.
    private void validatePipelineIds(List<SampleSheet_V1> sampleSheetV1s) {
        // get all available pipelines
        List<Pipeline> availablePipelines = getAvailablePipelines();
        // group samples by batch
        Map<Integer, List<SampleSheet_V1>> samplesGroupByBatch = groupSamplesByBatch(sampleSheetV1s);
        for (Map.Entry<Integer, List<SampleSheet_V1>> entry : samplesGroupByBatch.entrySet()) {
            Integer batchRun = entry.getKey();
            List<SampleSheet_V1> sampleSheetList = entry.getValue();
            Set<Long> sequencerIds = new HashSet<>();
            Set<Long> pipelineIds = new HashSet<>();
            sampleSheetList.forEach(sampleSheetV1 -> {
                Pipeline pipeline = findPipelineById(availablePipelines, sampleSheetV1.getPipeline_Id());
                sequencerIds.add(pipeline.sequencerId);
                pipelineIds.add(pipeline.id);
            });
            if (sequencerIds.size() > 1) {
                throw new SGEx_BadRequest("Sample Sheet Issue", "Please check the PipelineIds : " + pipelineIds  + " they are from different sequencers for the Batch with ID : " + batchRun);
            }
        }
    }

    private Map<Integer, List<SampleSheet_V1>> groupSamplesByBatch(List<SampleSheet_V1> samples) {
        // The key is Upload_Batch when set, otherwise Capture_ID: a row with batch 5 and capture 2
        // goes to group 5, and a row with no batch and capture 2 goes to group 2.
        return samples.stream()
                .collect(Collectors.groupingBy(sample ->
                        sample.getUpload_batch() != null ? sample.getUpload_batch() : sample.getCapture_Id()));
    }

    private void setupEnvironment() {
    	// An explicit --ddm-host wins; the resolved host is written back into the field and given
    	// to the account manager.
    	ddmHost = ddmHost == null ? defaultDdmHost : ddmHost;
        accountManager.setDdmUrl(ddmHost);
        if (clientId > 0) {
            // Switches account with empty credentials whenever a client ID above zero is given.
            accountManager.switchAccount(clientId, new BasicCredentials("", ""));
        }
    }

    private String generateJsonContent(Pipeline pipeline) throws IOException {
            // Fails early unless platform services are forced or enabled by the feature toggle.
            validateGen2Availability();
            return generateAdeJson(pipeline);
    }

    private void validateGen2Availability() {
        if (!forceUseGen2Services() && !featureToggle.isGen2Activated()) {
            throw new SGEx_BadRequest("Platform Services required", "This command requires Platform Services activation");
        }
    }

    private String generateAdeJson(Pipeline pipeline) throws IOException {
        // Builds the single-run request from the options: folder scan, pipeline, CLI sample type
        // and BDS mapping, without sample-sheet rows.
        TokenInfo tokenInfo = tokenProvider.getTokenInfo();

        Map<String, String> bdsMapping = validateAndGetBdsMapping();

        // 0 is checked separately so that the user is told to pass --sampletype, instead of
        // getting an unknown-value error.
        if (sampleTypeId == 0) {
            throw new SGEx_BadRequest("Input fields issue", "Please specify the --sampletype parameter. For valid values please check documentation.");
        } else if (!SampleTypes.SAMPLE_TYPE_MAP.containsKey( (long) sampleTypeId)) {
            throw new SGEx_BadRequest("Data values not met", " Sample Type Id value : '" + sampleTypeId + "' does not map to known values. " +
                    "Please see the documentation for valid values.");
        }

        AdeRequest adeRequest = AdeRequestBuilder.builder()
                .runName(runName)
                .folderPath(folderPath)
                .recurse(recurse)
                .clientId(tokenInfo.getClientId())
                .userId(tokenInfo.getUserId())
                .pipeline(pipeline)
                .sampleTypeId(sampleTypeId)
                .bdsMapping(bdsMapping)
                .pipelineParameters(pipelineParameters)
                .build();

        String jsonContent = JsonUtil.toJson(adeRequest);
        log.info("Generated ADE JSON:\n{}", jsonContent);
        return jsonContent;
    }

    // Same inputs as generateAdeJson, returned as an object. It repeats the availability check and
    // the BDS mapping read but not the sample-type checks, which call relies on
    // generateJsonContent having done first.
    AdeRequest generateAdeRequest(Pipeline pipeline) throws IOException {
        validateGen2Availability();
        TokenInfo tokenInfo = tokenProvider.getTokenInfo();

        Map<String, String> bdsMapping = validateAndGetBdsMapping();
        return AdeRequestBuilder.builder()
                .runName(runName)
                .folderPath(folderPath)
                .recurse(recurse)
                .clientId(tokenInfo.getClientId())
                .userId(tokenInfo.getUserId())
                .pipeline(pipeline)
                .sampleTypeId(sampleTypeId)
                .bdsMapping(bdsMapping)
                .pipelineParameters(pipelineParameters)
                .build();
    }

   private Pipeline selectPipeline(long pipelineId) {
        List<Pipeline> availablePipelines = getAvailablePipelines();
        
        // A given ID must be one of the client's pipelines; otherwise the user chooses from the
        // list.
        if (pipelineId != -1) {
            return findPipelineById(availablePipelines, pipelineId);
        }
        
        return promptForPipelineSelection(availablePipelines);
    }

    List<Pipeline> getAvailablePipelines() {
        // Keeps only the product pipelines whose ID appears in the client's pipeline list, sorted
        // by ascending ID; this order is the one shown at the prompt.
        List<Long> clientPipelineIds = accountService.loadClientPipelines(tokenProvider.getTokenInfo().getClientId())
            .stream().map(SgacltPipeline::getSgapipId).collect(Collectors.toList());
        return productService.loadPipelines().stream()
            .filter(p -> clientPipelineIds.contains(p.id))
            .sorted(Comparator.comparingLong(p -> p.id))
            .collect(Collectors.toList());
    }

    private Pipeline findPipelineById(List<Pipeline> pipelines, long id) {
        // Throws IllegalArgumentException for an ID not in the list, including the -1 sentinel.
        return pipelines.stream()
            .filter(p -> p.id == id)
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("Invalid pipeline ID : " + id));
    }

    private long executeAnalysis(AdeRequest context, String jsonContent) throws
        IOException,
        AnalysisMgmtServiceImpl.AnalysisMgmtServiceException,
        GenomicDataServiceImpl.GenomicDataServiceException,
        CreateBarServiceImpl.NamingConventionException,
        BarFormatterServicesImpl.SG_UploadLimitExceededException,
        CreateBarServiceImpl.OversizedRefException {
        
        // Platform services receive both the object and the JSON; the core service receives only
        // the JSON text.
        boolean useGen2 = shouldUseGen2(jsonContent);
        log.info("Using {} services", useGen2 ? "Platform" : "Core");
        
        if (useGen2) {
            return gen2Service.create(context, jsonContent, console);
        }
        return createBarService.create(jsonContent, console);
    }

    public boolean shouldUseGen2(String jsonContent) throws IOException {
        // Checks in priority order: forced use, then an analysis only platform services can run,
        // then the feature toggle. The first two skip the toggle lookup.
        if (forceUseGen2Services()) {
            logger.info("Platform services enforced by configuration");
            return true;
        }
        if (isGen2ExclusiveAnalysis(jsonContent)) {
            logger.info("Platform services required due to exclusive analysis");
            return true;
        }
        boolean isGen2Enabled = featureToggle.isGen2Activated();
        logger.info(isGen2Enabled ? 
            "Platform services activated by feature toggle" :
            "Core services activated by feature toggle");
        return isGen2Enabled;
    }

    public boolean isGen2ExclusiveAnalysis(String jsonContent) throws IOException {
        // The JSON is parsed only when it passes the ADE format check, so other JSON formats never
        // reach the parser.
        return Gen2CreateRunValidator.hasAdeFormat(jsonContent) && 
                isGen2OnlyAnalysis(jsonContent);
    }

    private boolean isGen2OnlyAnalysis(String jsonContent) throws IOException {
        AdeRequest adeRequest = mapper.readValue(jsonContent, AdeRequest.class);
        
        // Multi-library requests go to platform services without any pipeline lookups.
        if (Gen2CreateRunValidator.checkIsMultilibraryAnalysis(adeRequest)) {
            logger.debug("Using Platform Services due to multi-library analysis");
            return true;
        }

        // Looks up each analysis's pipeline through the product service and stops at the first MSK
        // match.
        boolean mskAnalysisDetected = adeRequest.getRequest().getAnalyses().stream()
            .map(analysis -> productService.getPipelineById(analysis.getDefinition().getSgaPipelineId()))
            .anyMatch(Gen2CreateRunValidator::checkIsMSKAnalysis);

        logger.debug("Using Platform Services services due to MSK analysis: {}", mskAnalysisDetected);
        return mskAnalysisDetected;
    }

    private Pipeline promptForPipelineSelection(List<Pipeline> pipelines) {
        // Lists each pipeline as "id: name (sequencer code)" before reading the choice.
        pipelines.forEach(pipeline -> 
            console.info("{}: {} ({})", 
                pipeline.id, 
                pipeline.dgName, 
                Sequencer.getSequencerCode(pipeline.sequencerId)));
        
        console.info("Enter pipeline ID: ");
        try {
            String input = console.readLine();
            // Non-numeric input becomes an IllegalArgumentException; a number that is not in the
            // list fails in findPipelineById.
            long selectedId = Long.parseLong(input.trim());
            return findPipelineById(pipelines, selectedId);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Pipeline ID must be a valid number");
        }
    }

    // Returns an empty map when neither option is set, {"*": number} for --bdsNumber, or
    // patient_ref to number pairs from the mapping file. Every number is format-checked before it
    // is stored.
    private Map<String, String> validateAndGetBdsMapping() throws IOException {
        Map<String, String> bdsMapping = new HashMap<>();
        
        // Both options together are rejected even when no sample sheet is used.
        if (bdsNumber != null && bdsMappingFile != null) {
            throw new IllegalArgumentException("Cannot specify both --bdsNumber and --bdsMappingFile");
        }
        
        if (bdsNumber != null) {
            SerialNumberFormatValidator.validateBdsNumber(bdsNumber);
            bdsMapping.put("*", bdsNumber);
            return bdsMapping;
        }
        
        if (bdsMappingFile != null) {
            try (BufferedReader reader = new BufferedReader(new FileReader(bdsMappingFile.toFile()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] parts = line.split(",");
                    // Every line needs exactly two comma-separated parts; a blank line splits into
                    // one part and is therefore rejected.
                    if (parts.length != 2) {
                        throw new IllegalArgumentException(
                            "Invalid format in mapping file. Each line should contain: patient_ref,BDS-number");
                    }
                    String patientRef = parts[0].trim();
                    String bdsNum = parts[1].trim();
                    SerialNumberFormatValidator.validateBdsNumber(bdsNum);
                    // A patient_ref that appears twice keeps the number from its last line.
                    bdsMapping.put(patientRef, bdsNum);
                }
            }
        }
        
        return bdsMapping;
    }

    public long getPipelineId() {
		// Returns the option value, which is still -1 when no pipeline was given, even after a
		// pipeline was chosen at the prompt.
		return pipelineId;
	}

    public Path getFolderPath() {
		return folderPath;
	}

	public String getDefaultDdmHost() {
		// Returns the configured default, not the host that setupEnvironment resolved into
		// ddmHost.
		return defaultDdmHost;
	}
	
}
