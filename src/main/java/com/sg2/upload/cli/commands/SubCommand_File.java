/*
 * Implements the picocli "file" subcommand, which lists a user's files and downloads them. It uses
 * the platform services when they are forced or toggled on, and the older bar API services
 * otherwise. call reads the option fields that picocli fills and sends control to exactly one
 * list, download or report method. The platform path downloads each file in chunks through the
 * file-information and upload clients. The core path opens an Azure blob from a SAS URL, decrypts
 * it with an AES key and may gunzip it. Run downloads go into a "<runId>-out" folder whose file
 * paths are checked to stay inside it, and that folder is then zipped and deleted unless
 * --skip-zip is given.
 */
package com.sg2.upload.cli.commands;

import com.azure.core.http.netty.NettyAsyncHttpClientBuilder;
import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.BlobClientBuilder;
import com.azure.storage.blob.BlobUrlParts;
import com.azure.storage.blob.models.BlobStorageException;
import com.azure.storage.blob.specialized.BlobInputStream;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.sg2.commons.lib.crypto.AesBytesEncryptor;
import com.sg2.commons.lib.crypto.Hex;
import com.sg2.upload.cli.gen2.domain.DataAttributes;
import com.sg2.upload.cli.gen2.domain.FicAttributes;
import com.sg2.upload.cli.gen2.domain.FileAttributes;
import com.sg2.upload.cli.gen2.domain.FileContainer;
import com.sg2.upload.cli.gen2.domain.FileContainerWithAnalysisId;
import com.sg2.upload.cli.gen2.domain.IOType;
import com.sg2.upload.cli.gen2.domain.InterpretationMetadataResult;
import com.sg2.upload.cli.gen2.domain.OrderRecord;
import com.sg2.upload.cli.gen2.domain.PlatformFileAttributes;
import com.sg2.upload.cli.gen2.download.DownloadError;
import com.sg2.upload.cli.gen2.download.DownloadResult;
import com.sg2.upload.cli.gen2.download.FicResponse;
import com.sg2.upload.cli.gen2.download.FicServiceClient;
import com.sg2.upload.cli.gen2.download.FileToDownload;
import com.sg2.upload.cli.gen2.featuretoggle.FeatureToggleService;
import com.sg2.upload.cli.gen2.security.TokenInfo;
import com.sg2.upload.cli.gen2.security.TokenProvider;
import com.sg2.upload.cli.gen2.services.AnalysisMgmtService;
import com.sg2.upload.cli.gen2.services.FilteredFilesHelper;
import com.sg2.upload.cli.gen2.services.Gen2PatientService;
import com.sg2.upload.cli.gen2.services.GenomicDataService;
import com.sg2.upload.cli.gen2.services.InterpretationService;
import com.sg2.upload.cli.gen2.services.OrderService;
import com.sg2.upload.cli.gen2.upload.FicServiceException;
import com.sg2.upload.cli.gen2.upload.FileUploadServiceClient;
import com.sg2.upload.cli.security.IsAuthenticated;
import com.sg2.upload.cli.services.BarApiFileServices;
import com.sg2.upload.cli.services.ClientLocalDataServices;
import com.sg2.upload.cli.to.FileMeta;
import com.sg2.upload.cli.tools.ClientLogger;
import com.sg2.upload.cli.tools.Compression;
import com.sg2.upload.cli.tools.Console;

import io.micronaut.context.annotation.Value;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.inject.Inject;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;

/**
 * Registered as "file" with alias "f"; picocli sets the option fields below before call runs.
 */
@CommandLine.Command(name = "file", aliases = {"f"}, description = "File management commands")
public class SubCommand_File extends BaseCommand {

    private static final Logger logger = LoggerFactory.getLogger(SubCommand_File.class);
    // Message prefixes shared by the core and platform download paths, so both report folder and
    // download events the same way.
    public static final String ERROR_OCCURRED_CREATING_PARENT_DIR = "An error occurred when creating the parent directory of file ";
    public static final String WILL_DOWNLOAD = "Will download ";

    // One Jackson mapper shared by every method here that parses a JSON file list, and by
    // downloadVariantCsv for the report JSON.
    private final ObjectMapper mapper = new ObjectMapper();
    // Encryption mode value that makes downloadFilePlatform unwrap the key and salt before
    // downloading.
    private static final String CLIENT_SIDE_WRAPPED = "CLIENT_SIDE_WRAPPED";



    /**
     * CLI Logger
     */
    @Inject
    ClientLogger console;

    /**
     * BarFileSvc from Inject
     */
    @Inject
    BarApiFileServices barFileService;

    // Client for file attributes and encryption details, used by platform listing by date and by
    // both downloadFilePlatform overloads.
    @Inject FicServiceClient ficServiceClient;

    @Inject
    FilteredFilesHelper filteredFilesHelper;

    @Inject ClientLocalDataServices clientLocalDataServices;

    // Used only by hasToUncompress, to probe decrypted BAM content for gzip.
    @Inject
    Compression compression;

    @Inject
    OrderService orderService;


    // Supplies the client id passed to every core bar API call in this class.
    @Inject
    TokenProvider tokenProvider;

    // Decides, together with forceUseGen2Services, which of the two branches call takes.
    @Inject
    FeatureToggleService toggleService;

    // Source of run and analysis file listings on the platform path, and of the analysis id for a
    // run reference and sample reference.
    @Inject
    GenomicDataService genomicDataService;

    @Inject
    InterpretationService interpretationService;

    // Unwraps the key and salt of files whose encryption mode is CLIENT_SIDE_WRAPPED.
    @Inject
    Gen2PatientService gen2PatientService;

    // Performs the chunked platform download of a FileToDownload, with or without an unwrapped key
    // and salt.
    @Inject FileUploadServiceClient fileUploadServiceClient;

    // Resolves an analysis from a group id when the order lookup in downloadReports returns
    // analysis id 0.
    @Inject AnalysisMgmtService analysisMgmtService;

    // Micronaut property, true unless configured otherwise; when true, .bam downloads on the core
    // path are probed for gzip content instead of being decided by their name.
    @Value("${detectBamCompression:true}")
    boolean detectBamCompression;

    @CommandLine.Option(names = {"-l", "--list"}, descriptionKey = "file.list.desc", defaultValue = "false")
    boolean list = false;

    @CommandLine.Option(names = {"--flat"}, descriptionKey = "file.list.flat.desc", defaultValue = "false")
    boolean flat = false;

    // "-1" means no run. call and the list methods compare it as a string, and the download and
    // list paths parse it with Long.parseLong, so a non-numeric value throws there.
    @CommandLine.Option(names = {"--run-id"}, descriptionKey = "file.list.run-id.desc", defaultValue = "-1")
    String runId = "-1";

    @CommandLine.Option(names = {"--order-id"}, descriptionKey = "file.list.order-id.desc")
    String orderId;

    // With --csv-report and a positive --analysis-id this produces the variant CSV; otherwise it
    // downloads order reports and needs --patient-ref and --order-id.
    @CommandLine.Option(names = "--download-reports", descriptionKey = "file.download-reports.desc", defaultValue = "false")
    boolean downloadReports = false;

    @CommandLine.Option(names = {"--patient-ref"}, descriptionKey = "file.patient-ref.desc", description = "Patient reference ID")
    String  patientRef;

    // -1 means no analysis; only values above zero select the analysis paths.
    @CommandLine.Option(names = "--analysis-id", descriptionKey = "file.list.analysis-id.desc", defaultValue = "-1")
    long analysisId = -1L;

    @CommandLine.Option(names = {"-d", "--download"}, descriptionKey = "file.download.desc", defaultValue = "false")
    boolean download = false;

    @CommandLine.Option(names = {"-run-ref", "--run-ref"},
            descriptionKey = "status.runRef.desc"
            ,required = false)
    private String runRef;

    @CommandLine.Option(names = {"-sample-id", "--sample-id"},
            descriptionKey = "status.sampleID.desc"
            , required = false)
    private String sampleID;

    @CommandLine.Option(names = {"-csv", "--csv-report"},
            descriptionKey = "status.csv-report.desc"
            , required = false)
    private boolean csvReport;


    // -1 means no file; a single-file download needs a positive id and --file-out.
    @CommandLine.Option(names = "--file-id", descriptionKey = "file.download.id.desc", defaultValue = "-1")
    long fileId = -1L;

    @CommandLine.Option(names = {"-o", "--file-out"}, descriptionKey = "file.download.file-out.desc")
    String fileOutName;

    // Millisecond timestamp; only values above zero are used, and the platform list also requires
    // it to have 13 digits.
    @CommandLine.Option(names = "--date", descriptionKey = "file.download.date.desc")
    long dateLong = -1L;

    @CommandLine.Option(names = "--since-date", descriptionKey = "file.download.date.since.desc")
    String sinceDate;

    // Empty by default, which isValidExtension accepts; otherwise it must be a dot followed by
    // letters or digits.
    @CommandLine.Option(names = "--extension", descriptionKey = "file.download.extension.desc", defaultValue = "")
    String extension;

    @CommandLine.Option(names = "--with-input-files", descriptionKey ="file.download.with-input-files.desc", defaultValue = "false")
    boolean withInputFiles = false;

    // Parent folder for the run output folder; when null, the run folder is created relative to
    // the working directory.
    @CommandLine.Option(names = "--out", descriptionKey ="file.download.out.desc")
    String outFolder = null;

    @CommandLine.Option(names = {"--skip-zip"}, description = "Skip the zipping process", defaultValue = "false")
    private boolean skipZip;

    // When set, platform downloads pass an empty checksum and skip the per-file attribute lookup.
    @CommandLine.Option(names = {"--skip-md5-check"}, description = "Skip the md5 check", defaultValue = "false")
    boolean skipMd5Check = false;

    // Makes getFileOutFullPathNew group files under each file's userRef when that userRef is not
    // null.
    @CommandLine.Option(names = {"--folder-user-ref"}, description = "Zip download with sub folders based on userRef", defaultValue = "false")
    boolean folderUserRef = false;


    // Passes the Console to BaseCommand; the @Inject fields are set by the container after
    // construction, so they cannot be used here.
    protected SubCommand_File(Console console) {
        super(console);
    }


    // Unless input files are requested, this drops names ending in .fastq.gz or .bam and returns a
    // new set. With withInputFiles true, the given set is returned as is. Example: {a.vcf,
    // r1.fastq.gz, s.bam} becomes {a.vcf}.
    public static Set<FileMeta> filterFilesToDownload(Set<FileMeta> filesToDownload, boolean withInputFiles) {
        if (removeInputFiles(withInputFiles))
            //by default, we avoid downloading the fastq and bam files
        {
            filesToDownload = filesToDownload.stream()
                    .filter(f -> !f.getName().endsWith(".fastq.gz") && !f.getName().endsWith(".bam"))
                    .collect(Collectors.toSet());
        }

        return filesToDownload;
    }

    // Platform counterpart of the method above. It filters by the declared IOType instead of by
    // file name: unless input files are requested, only OUTPUT entries are kept, in a new list.
    public static List<FileContainerWithAnalysisId> filterFilesToDownloadPlatform(List<FileContainerWithAnalysisId> filesToDownload, boolean withInputFiles) {
        logger.info("Filtering files to download with withInputFiles: {}", withInputFiles);
        if (!withInputFiles)
        //by default, we only keep the files with IOType = OUTPUT
        {
            logger.info("Not downloading input files");
            filesToDownload = filesToDownload.stream()
                    .filter(f -> f.getIoType() == IOType.OUTPUT)
                    .collect(Collectors.toList());
        }

        return filesToDownload;
    }

    private static boolean removeInputFiles(boolean withInputFiles) {
        return !withInputFiles;
    }

    // Appends the separator only when it is missing, then "<runId>-out". For example, runId 42
    // with outFolder "/data" or "/data/" gives "/data/42-out" where the separator is "/", and with
    // no outFolder it gives "42-out" under the working directory.
    public static String getFolderOutPath(String runId, String outFolder) {
        if (outFolder != null)
        {
            String outFolderPath = outFolder.endsWith(File.separator) ? outFolder : outFolder + File.separator;
            return outFolderPath + runId + "-out";
        }
        else {
            return runId + "-out";
        }
    }

    // Puts the file under a folder named after its patient when one is set, otherwise directly in
    // outPath. requireInsideFolder checks the result, so a name such as "../x" throws instead of
    // resolving outside the run folder.
    public static String getFileOutFullPath(String outPath, FileMeta fileToDownload) {
        String outFolderPath = outPath.endsWith(File.separator) ? outPath : outPath + File.separator;
        if (fileToDownload.getPatient() != null)
        {
            return requireInsideFolder(outPath, outFolderPath + fileToDownload.getPatient() + "/" + fileToDownload.getName());
        }
        else
        {
            return requireInsideFolder(outPath, outFolderPath + fileToDownload.getName());
        }
    }

    // Makes both paths absolute and normalized, so ".." segments collapse before the prefix test.
    // The target must lie strictly below the folder, so a path equal to the folder is also
    // rejected, and an empty folder stands for the working directory. Example: folder "out" with
    // file "out/../a.txt" normalizes to a.txt in the working directory, which is outside out, so
    // IllegalArgumentException is thrown. The caller's string is returned, not the normalized
    // path.
    private static String requireInsideFolder(String folder, String filePath) {
        Path base = Paths.get(folder).toAbsolutePath().normalize();
        Path target = Paths.get(filePath).toAbsolutePath().normalize();
        if (!target.startsWith(base) || target.equals(base)) {
            throw new IllegalArgumentException("File path " + filePath + " is not located inside the folder " + base);
        }
        return filePath;
    }

    // Chooses the subfolder in this order: the userRef when folderUserRef is set and the userRef
    // is not null, else the analysis id when it is present, else none. For example, analysis 7 and
    // name r.vcf give "<outPath>/7/r.vcf". Each result passes through requireInsideFolder.
    public static String getFileOutFullPathNew(String outPath, FileContainerWithAnalysisId fileToDownload, boolean folderUserRef) {
        String outFolderPath = outPath.endsWith(File.separator) ? outPath : outPath + File.separator;
        if (folderUserRef && fileToDownload.userRef != null) {
            return requireInsideFolder(outPath, outFolderPath + fileToDownload.userRef + "/" + fileToDownload.getName());
        } else {
            if (fileToDownload.getAnalysisId() != null) {
                return requireInsideFolder(outPath, outFolderPath + fileToDownload.getAnalysisId() + "/" + fileToDownload.getName());
            } else {
                return requireInsideFolder(outPath, outFolderPath + fileToDownload.getName());
            }
        }
    }

    /**
     *
     * @param url url of the storage account where file is located.
     *            Contains a Common SAS Token that allows reading the file
     * @return a stream over the blob content
     * @throws IOException if the blob cannot be accessed
     *
     */
    private static BlobInputStream openAzureBlobInputStream(String url) throws IOException {

        // Splits the URL into scheme and host, container, blob name and SAS query, so that the
        // client authenticates with the SAS token alone and uses a Netty HTTP client built here.
        try {
            //Importantly the url contains a sas token
            BlobUrlParts parts = BlobUrlParts.parse(url);

            BlobClient client = new BlobClientBuilder()
                    .endpoint(parts.getScheme() + "://" + parts.getHost())
                    .containerName(parts.getBlobContainerName())
                    .blobName(parts.getBlobName())
                    .sasToken(parts.getCommonSasQueryParameters().encode())
                    .httpClient(new NettyAsyncHttpClientBuilder().build())
                    .buildClient();

            // Opening the stream contacts storage, so a missing blob or a refused token surfaces
            // here as BlobStorageException.
            return client.openInputStream();

        }catch (BlobStorageException e)
        {
            // Only BlobStorageException is converted to IOException; other runtime exceptions from
            // parsing the URL or building the client pass through unchanged.
            throw new IOException(e);
        }
    }

    // Accepts the empty string, or a dot followed by one or more ASCII letters or digits. matches
    // needs the whole string to fit, so ".vcf" passes while "vcf", ".tar.gz" and ".v-f" fail.
    static boolean isValidExtension(String extension) {
        // Allow empty strings
        if (extension.isEmpty()) {
            return true;
        }
        // Check if the extension starts with a dot and contains only alphanumeric characters
        return extension.matches("\\.[a-zA-Z0-9]+");
    }


    /**
     * Implementation of the file command: lists or downloads files.
     *
     * @return Integer error code
     */
    @Override
    @IsAuthenticated
    public Integer call() {

        // Any Exception from the chosen branch goes to handleException and gives exit code 1. The
        // AssertionError thrown for missing download arguments is an Error, so this catch does not
        // handle it and it leaves call.
        try {

            // Within each branch the first matching flag wins, so --list takes precedence over
            // every download flag.
            if (forceUseGen2Services() || toggleService.isGen2Activated()) {
                logger.info("Using platform services");
                if (list) {
                    getFileListPlatform();
                } else if (downloadReports && analysisId > 0 && csvReport) {
                    logger.debug("Downloading variant csv file");
                   downloadCsv(analysisId);
                }else if (downloadReports) {
                    downloadReports();
                } else if (download) {
                    // A run id wins over --file-id, which wins over the sample and run references.
                    // A file id given without --file-out falls through to the next case.
                    if (!"-1".equals(runId)) {
                        downloadAllFilesPlatform(folderUserRef);

                    } else if (fileId > 0 && fileOutName != null) {
                        downloadFilePlatform(fileId,fileOutName);
                    } else if (sampleID != null && runRef != null) {

                        logger.debug("Processing analyses with runRef and sampleID", runRef, sampleID);
                        downloadAllAnalysisFiles(runRef, sampleID);

                    } else {
                        console.error("Arguments (--file-id and --file-out) or --run-id, or (--sampleID and --runRef) are mandatory for download");
                        throw new AssertionError();
                    }
                } else {
                    console.warn("At least argument --list (-l) or --download (-d) is required");
                }
            } else {

                // Core services have no report or sample-reference path; only listing, run
                // download and single-file download exist here.
                logger.info("Using core services");
                if (list) {
                    getFileList();
                } else if (download) {
                    if (!"-1".equals(runId)) {
                        downloadAllFiles();
                    } else if (fileId > 0 && fileOutName != null) {
                        downloadFile(fileId, fileOutName);
                    } else {
                        console.error("Arguments (--file-id and --file-out) or --run-id are mandatory for download");
                        throw new AssertionError();
                    }
                } else {
                    console.warn("At least argument --list (-l) or --download (-d) is required");
                }
            }

            // Also reached after warnings, and after list or report methods that print an error
            // and return, so those cases still exit with 0.
            return 0;

        } catch(Exception e) {
            handleException(e);
            return 1;
        }
    }

    // Resolves the analysis from the run reference and the sample user reference, lists its result
    // files and downloads each one into the working directory under its own name. The two-argument
    // downloadFilePlatform is used, so each checksum is looked up unless --skip-md5-check is set.
    // The first failing file stops the loop with an exception.
    private void downloadAllAnalysisFiles(String userRef, String sampleRef) throws Exception {

       Long analysisID = genomicDataService.getAnalysisIDByRunRefAndSampleUserRef(userRef,sampleRef);


       String listOfAnalysisFiles = genomicDataService.findAnalysisResultsAsJson(analysisID);
        List<FileContainer> listOfFiles = mapper.readValue(listOfAnalysisFiles, new TypeReference<List<FileContainer>>() {
        });

        for (FileContainer file : listOfFiles) {
            // With an empty folder the check is made against the working directory, so a filename
            // with ".." or an absolute path elsewhere is rejected before any download.
            downloadFilePlatform(file.id, requireInsideFolder("", file.filename));

        }
    }

    /**
     * Extract a value from JSON using a dot-separated path, supporting array access
     * @param rootNode The root JsonNode
     * @param path The dot-separated path
     * @return The string representation of the value, or null if not found
     */
    private static String extractNestedValue(JsonNode rootNode, String path) {


        // Walks the dot-separated path one component at a time. A component such as "items[2]"
        // first moves to field items and then to element 2, while "[2]" with no field name indexes
        // the current node. A missing field, a non-array, or a non-numeric or out-of-range index
        // each return null. Example: "data.variantInterpretations[0].geneName" reads data, then
        // the first element of variantInterpretations, then geneName.
        JsonNode currentNode = rootNode;
        // Split the path into components
        String[] components = path.split("\\.");
        // Traverse the path
        for (String component : components) {
            if (currentNode == null) {
                return null;
            }
            // Handle array index
            if (component.contains("[") && component.contains("]")) {
                // The field name is the text before the first '[' and the index is the text
                // between the first '[' and the first ']', so only one index per component is
                // read.
                String fieldName = component.substring(0, component.indexOf('['));
                String indexStr = component.substring(
                        component.indexOf('[') + 1,
                        component.indexOf(']')
                );
                // Move to the array node
                if (!fieldName.isEmpty() && currentNode.has(fieldName)) {
                    currentNode = currentNode.get(fieldName);
                } else if (!fieldName.isEmpty()) {
                    return null;
                }
                // Check if it's an array and get the specified index
                if (currentNode != null && currentNode.isArray()) {
                    try {
                        int index = Integer.parseInt(indexStr);
                        if (index >= 0 && index < currentNode.size()) {
                            currentNode = currentNode.get(index);
                        } else {
                            return null;
                        }
                    } catch (NumberFormatException e) {
                        return null;
                    }
                } else {
                    return null;
                }
            } else {
                // Handle regular field navigation
                if (!currentNode.has(component)) {
                    return null;
                }
                currentNode = currentNode.get(component);
            }
        }
        // Convert the final node to a string representation
        if (currentNode == null) {
            return null;
        } else if (currentNode.isNull()) {
            // A JSON null gives the empty string while a missing path gives null;
            // downloadVariantCsv turns both into an empty cell.
            return "";
        } else if (currentNode.isArray()) {
            // Join array elements with a semicolon
            List<String> arrayValues = new ArrayList<>();
            // An array at the end of the path is flattened to its elements' text joined with ';',
            // so ["A","B"] becomes "A;B". Object elements contribute the empty text that asText
            // returns for objects.
            for (JsonNode arrayElement : currentNode) {
                arrayValues.add(arrayElement.asText());
            }
            return String.join(";", arrayValues);
        } else {
            // Numbers and booleans come back as text, for example 35 as "35"; an object node
            // yields the empty string.
            return currentNode.asText();
        }

    }

    /**
     * Escape a value for CSV, handling commas and quotes
     * @param value The value to escape
     * @return The escaped value
     */
    private static String escapeCSVValue(String value) {
        // If the value contains comma, quote, or newline, wrap in quotes and escape internal quotes
        if (value.contains(",") || value.contains("\"") || value.contains("\n")) {
            // Doubles any quotes inside the value and wraps the whole value in quotes, so a,"b
            // becomes "a,""b". A value with no comma, quote or newline is returned unchanged.
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }

    // Reads one report JSON from the given local path and writes one header row and one value row
    // to "variant<analysisId>output.csv" in the working directory. Here analysisId is the
    // --analysis-id field, which call also passes to downloadCsv. Each mapped path is resolved
    // with extractNestedValue, and two columns are then recoded.
    private void downloadVariantCsv(String fileName) throws IOException {
        // Input file path

        File jsonFileToParse = new File(fileName);

        // LinkedHashMap keeps insertion order, so the CSV columns follow the order of the put
        // calls below and each header stays aligned with its value.
        Map<String, String> fieldMapping = new LinkedHashMap<>();

        // Field mapping dictionary
        fieldMapping.put("cHGVS", "data.reportedVariantsGermline[0].cDnaAlteration");
        fieldMapping.put("pHGVS", "data.variantInterpretations[0].proteinAlteration");
        fieldMapping.put("gene", "data.variantInterpretations[0].geneName");
        // "-" is looked up as a literal field name; when the JSON has no such field, the column is
        // written empty.
        fieldMapping.put("omim_gene", "-");
        fieldMapping.put("alleles", "data.variantInterpretations[0].variantFraction");
        fieldMapping.put("consensus", "data.variantInterpretations[0].variantClassification");
        fieldMapping.put("manual", "data.variantSummary.classificationDetails1.variantClassification"); 
        fieldMapping.put("gene_id", "-");
        fieldMapping.put("gene_symbol", "data.lowCoverage.warnings[0].gene");
        fieldMapping.put("DP", "data.reportedVariantsGermline[0].depth");
        fieldMapping.put("labcode","context.transferred.patient.patient_user_ref");
        fieldMapping.put("experiment_name", "context.transferred.run.user_ref");
        fieldMapping.put("library_id", "context.transferred.sample.test");
        fieldMapping.put("master_version", "data.methodology.sddmVersion");
        fieldMapping.put("clinvar_version", "data.variantInterpretations[0].clinVarRating");
        fieldMapping.put("lowcov", "data.tags.report_settings_single_string");
        // Read the JSON file
        JsonNode root = mapper.readTree(jsonFileToParse);
        // Prepare headers and values
        List<String> headers = new ArrayList<>();
        List<String> values = new ArrayList<>();

        // Extract values based on fieldMapping
        for (Map.Entry<String, String> entry : fieldMapping.entrySet()) {
            String jsonKey = entry.getValue();
            headers.add(entry.getKey());

            String value = extractNestedValue(root, jsonKey);

            // The lowcov column becomes "yes" only when the extracted tag equals low_coverage
            // ignoring case. A missing tag, a different value or a multi-element array joined with
            // ';' all give "no".
            if(jsonKey.equals("data.tags.report_settings_single_string"))
            {
                if("low_coverage".equalsIgnoreCase(value))
                {
                    value = "yes";
                }
                else {
                    value = "no";
                }
            }
            if(jsonKey.equals("data.variantInterpretations[0].variantFraction"))
            {
                // The fraction is read again with path(), which never returns null. A missing node
                // gives asInt 0 and therefore "low-level", and asInt truncates decimals, so 45.9
                // becomes 45.
                JsonNode varFraction = root.path("data")
                        .path("variantInterpretations")
                        .path(0)
                        .path("variantFraction");

                // Classification by the integer fraction: above 80 is hom, 31 to 69 is het, below
                // 30 is low-level, and the rest (exactly 30, or 70 through 80) is uncertain. For
                // example, 85 gives hom, 50 het, 75 uncertain and 12 low-level.
                if(varFraction.asInt() > 80)
                {
                    value = "hom";
                }
                else if(varFraction.asInt() > 30 && varFraction.asInt() < 70)
                {
                    value ="het";
                }
                else if (varFraction.asInt() < 30)
                {
                    value ="low-level";
                }
                else
                {
                    value = "uncertain";
                }
            }

            // Use empty string for null values
            values.add(value != null ? value : "");
        }

        // Write CSV output
        try (PrintWriter writer = new PrintWriter(new FileWriter("variant" + analysisId +"output.csv"))) {
            // Write header and values
            writer.println(String.join(",", headers));

            // Escape values that might contain commas or quotes
            List<String> escapedValues = new ArrayList<>();
            // Only the values are escaped; the header names are the fixed map keys.
            for (String value : values) {
                escapedValues.add(escapeCSVValue(value));
            }
            writer.println(String.join(",", escapedValues));
        }

        console.info("Successfully created variant" + analysisId + "output.csv");
        logger.info("Successfully created variant" + analysisId + "output.csv");

    }

        // Lists the analysis result files and throws when the listing JSON is an empty string.
        // Each file whose name starts with "report-json-analysis_<id>" is downloaded to the
        // working directory and converted with downloadVariantCsv. The returned string is the same
        // whether or not a file matched.
        private String downloadCsv(long analysisID) throws Exception {

            String listOfAnalysisFiles = genomicDataService.findAnalysisResultsAsJson(analysisID);
            if(listOfAnalysisFiles.isEmpty()) {
                console.error("No files were found for this analysis " + analysisID);
                throw new Exception("No files were found for this analysis " + analysisID);
            }
            List<FileContainer> listOfFiles = mapper.readValue(listOfAnalysisFiles, new TypeReference<List<FileContainer>>() {
            });
            for (FileContainer file : listOfFiles) {
                if(file.filename.startsWith("report-json-analysis_" + analysisID) )
                {
                    String localFileName = requireInsideFolder("", file.filename);
                    downloadFilePlatform(file.id, localFileName);
                    downloadVariantCsv(localFileName);
                }
            }
            return "No report-json-analysis JSON file was found.";
        }

    // Lists the run's results, creates the run folder, drops input files unless they were
    // requested, downloads each file to its computed path, times the loop and then zips. The count
    // printed first is taken before filtering. When checksums are wanted, the contentMd5 already
    // in the listing is passed on, which avoids one attribute call per file. A failure on one file
    // propagates and stops the run, leaving the folder unzipped.
    private void downloadAllFilesPlatform(boolean folderUserRef) throws IOException, FicServiceException {
        // Long.parseLong throws NumberFormatException for a non-numeric --run-id, and call catches
        // it.
        List<FileContainerWithAnalysisId> filesToDownload = genomicDataService.findBatchResults(Long.parseLong(runId));
        String outPath = getFolderOutPath(runId, outFolder);

        if (!filesToDownload.isEmpty())
        {
            console.info(WILL_DOWNLOAD + filesToDownload.size() + " files in " + outPath);
            createFolderIfNotExists(outPath);

            filesToDownload = filterFilesToDownloadPlatform(filesToDownload, withInputFiles);
            long startTime = System.currentTimeMillis();
            for (FileContainerWithAnalysisId fileToDownload : filesToDownload) {
                String localFilePath = getFileOutFullPathNew(outPath, fileToDownload, folderUserRef);
                console.info(WILL_DOWNLOAD + fileToDownload.getName() + " in the folder " + localFilePath);
                if (skipMd5Check) {
                    downloadFilePlatform(fileToDownload.getId(), localFilePath);
                } else {
                    downloadFilePlatform(fileToDownload.getId(), localFilePath, fileToDownload.contentMd5);
                }
            }
            long endTime = System.currentTimeMillis();
            console.info("Downloaded Run:{}, with skipMd5Check={}, executed in {}ms", runId, skipMd5Check, (endTime - startTime));

            zipFolderAndRemoveFilesIfRequired(outPath);

        } else {
            console.info("No output files to download for the RUN " + runId);
        }
    }

    // Zips outPath into the sibling file outPath + ".zip", for example "42-out" into "42-out.zip",
    // and deletes the folder only after the zip completes. If zipping or deletion throws
    // IOException, the error is reported and the files stay in the folder. Nothing is rethrown,
    // and the closing success message is printed in every case.
    private void zipFolderAndRemoveFilesIfRequired(String outPath) {
        if (!skipZip) {
            String zipOutPath;
            try {
                zipOutPath = outPath + ".zip";
                console.info("Will create zip file " + zipOutPath);
                zipFolder(Paths.get(outPath), Paths.get(zipOutPath));
                console.info("Zip created, will delete folder " + outPath);
                // Delete the original folder once zipped
                FileUtils.deleteDirectory(new File(outPath));
                console.info("Folder " + outPath + " deleted");
            } catch (IOException e) {
                console.error("Error while zipping folder " + outPath + ". Files are still available in " + outPath);
                logger.error("Error while zipping folder {}", outPath, e);
               }
        } else {
            console.info("Skipping zipping process as per user request. Files are available in " + outPath);
        }
        console.info("All files downloaded successfully");
    }

    /**
     * Downloads the JSON report files of the order matching --order-id
     * among the orders of the patient given by --patient-ref.
     */
    private void downloadReports() throws Exception {
        if(patientRef != null && orderId != null) {

            List<OrderRecord> orders = orderService.listOrders(patientRef);

            if (orders == null || orders.isEmpty()) {
                console.error("No orders found for patientRef: " + patientRef);
                return;
            }
            OrderRecord matchingOrder = null;
            // The match is a substring test and the loop does not stop, so the last order whose id
            // contains --order-id wins. For example, with orders A12 and B123 and --order-id 12,
            // B123 is chosen.
            for (OrderRecord order : orders) {
                if (order.orderId.contains(orderId)) {
                    matchingOrder = order;
                }
            }

             if(matchingOrder == null){
                 console.error("No order found matching orderId: " + orderId);
                 return;
            }

            try {
                InterpretationMetadataResult interpretationMetadataResult = interpretationService.findAnalysisByOrderId(matchingOrder.id); // find best analysis_id by orderID
                Long orderAnalysisId = interpretationMetadataResult.analysisId;

                // When the interpretation lookup returns analysis id 0, the analysis is resolved
                // from the group id through analysis management instead.
                if(orderAnalysisId == 0)
                {
                    orderAnalysisId = analysisMgmtService.getRelevantAnalysisIdByGroupId(interpretationMetadataResult.groupId);
                }
                String listOfAnalysisFiles = genomicDataService.findAnalysisResultsAsJson(orderAnalysisId);
                List<FileContainer> listOfFiles = mapper.readValue(listOfAnalysisFiles, new TypeReference<List<FileContainer>>() {
                });

                boolean foundMatchingFile = false;

                for (FileContainer file : listOfFiles) {
                    // The order id is wrapped in '#', so order 12 matches "r#12#.json" but not
                    // "r#123#.json"; only names ending in .json are downloaded, each into the
                    // working directory.
                    String valueToMatch = "#" + orderId + "#";
                    if (file.filename.contains(valueToMatch) && file.filename.endsWith(".json")) {
                        foundMatchingFile = true;
                        console.info("The following JSON files for this order were found " + file.filename + " with ID " + file.id + " created at " + file.createdAt);
                        downloadFilePlatform(file.id, requireInsideFolder("", file.filename));
                    }
                }
                if (!foundMatchingFile) {
                    console.warn("No JSON file found matching that orderID and patientRef.");
                }
            } catch (IOException | FicServiceException e) {
                console.error("No completed interpretations were found, please make sure the interpretation for this analysis exists and is closed/completed.");
                logger.error("Error parsing JSON: No analysis found for this order, please make sure the interpretation exists and is closed/completed. " + e.getMessage());
            }

        }
        else {
            console.error(" Arguments --patient-ref and --order-id is mandatory for the Report download.");
        }

    }

    /**
     * Prints the files of a run, of an analysis, or the files created since a date
     * (--since-date as YYYY-MM-DD or --date as a millisecond timestamp), optionally
     * filtered by extension.
     */
    private void getFileListPlatform(){
        // Chooses the source in this order: run id, then analysis id, then a date filter; each
        // result is formatted by filteredFilesHelper, flat or nested per --flat. Every exception
        // is caught and printed here, so listing never makes call return 1.
        try {
            if (!"-1".equals(runId)) {
                logger.info("Will list files for run {}", runId);
                String batchResult = genomicDataService.findBatchResultsAsJson(Long.parseLong(runId));
                console.info(filteredFilesHelper.format(batchResult, flat));
            } else if (analysisId > 0) {
                String listFiles = genomicDataService.findAnalysisResultsAsJson(analysisId); //Fetch files by analysis id
                console.info(filteredFilesHelper.format(listFiles, flat));
            } else if ((sinceDate != null && !sinceDate.isEmpty()) || dateLong > 0) {

                LocalDateTime finalDateTime = null;
                //Let's allow the user to pass in an EPOCH or ISO timestamp
                if (sinceDate != null && !sinceDate.isEmpty()) {
                    try {
                        // ISO_LOCAL_DATE expects YYYY-MM-DD, and the filter starts at midnight of
                        // that day with no zone applied.
                        LocalDate parsedDate = LocalDate.parse(sinceDate, DateTimeFormatter.ISO_LOCAL_DATE);
                        finalDateTime = parsedDate.atStartOfDay();
                    } catch (DateTimeParseException e) {
                        console.error("Invalid date format. Please use YYYY-MM-DD.");
                        return;
                    }
                } else {
                    String dateString = String.valueOf(dateLong);
                    // Requires exactly 13 digits. For example, 1700000000000 passes and becomes
                    // 1700000000 seconds read as UTC, with the milliseconds dropped by integer
                    // division.
                    if (dateString.length() != 13) {
                        console.error("Invalid timestamp. It must be a 13-digit Unix timestamp (milliseconds).");
                        return;
                    }
                    finalDateTime = LocalDateTime.ofEpochSecond(dateLong / 1000,0,ZoneOffset.UTC);
                }

                if(!isValidExtension(extension)) {
                    console.error("Providing a valid extension is required. Extension must be a string of letters and numbers starting with a dot");
                    return;
                }

                // Files are fetched by date and extension, then enriched: their analysis ids are
                // collected, the results of those analyses are fetched in one call, and both are
                // merged before formatting.
                List<PlatformFileAttributes> files = ficServiceClient.getFileAttributesByDateAndExtension(finalDateTime, Collections.singletonList(extension));
                if(!files.isEmpty()) {
                    List<Long> analysisIds = filteredFilesHelper.getAnalysisIds(files);
                    JsonNode analysisResult = genomicDataService.getAnalysisResultsAsJson(analysisIds);
                    String output = filteredFilesHelper.mergeJson(files, analysisResult);
                    console.info(filteredFilesHelper.format(output, flat));
                } else {
                    // No matching file prints "[]", the same shape as an empty JSON list.
                    console.info("[]");
                }
            } else {
                console.error("Providing argument --run-id or --analysis-id or --date is required");
                return;
            }
        } catch (Exception e) {
            console.error("Error while get file list filter " + e.toString());
        }
    }

    /**
     * Prints the list of files of a run, of an analysis or since a date.
     */
    void getFileList() {
        // Core listing keyed by the client id of the current token. Unlike the platform list, it
        // has no --since-date and does not check the timestamp length; the service text is printed
        // as returned.
        TokenInfo tokenInfo = tokenProvider.getTokenInfo();
        String listFiles;
        if (!"-1".equals(runId)) {
            listFiles = barFileService.getFromBar(tokenInfo.getClientId(), runId, flat);
        } else if (analysisId > 0) {
            listFiles = barFileService.getFromAnalysis(tokenInfo.getClientId(), analysisId, flat);
        } else if (dateLong > 0) {
            if(!isValidExtension(extension)) {
                console.error("Providing a valid extension is required. Extension must be a string of letters and numbers starting with a dot");
                return;
            }
            listFiles =  barFileService.getFromDate(tokenInfo.getClientId(), dateLong, flat, extension);
        } else {
            console.error("Providing argument --run-id or --analysis-id or --date is required");
            return;
        }
        console.info(listFiles);
    }

    /**
     * Downloads all the files of one particular run into the output folder.
     */
    private void downloadAllFiles() throws IOException {

        // Core run download: fetches the run's file list with flat false, parses it into FileMeta
        // objects, drops input files, downloads each through downloadFile and zips. downloadFile
        // prints its own errors and returns, so one failed file does not stop the others.
        TokenInfo tokenInfo = tokenProvider.getTokenInfo();
        String listFiles = barFileService.getFromBar(tokenInfo.getClientId(), runId, false);

        CollectionType collectionType = mapper.getTypeFactory().constructCollectionType(Set.class, FileMeta.class); // set of FileMeta objects
        String outPath = getFolderOutPath(runId, outFolder);

        // Parsed into a Set, so the download order does not follow the order of the JSON list.
        Set<FileMeta> filesToDownload = mapper.readValue(listFiles,collectionType);
        filesToDownload = filterFilesToDownload(filesToDownload, withInputFiles);

        if (!filesToDownload.isEmpty()) {
            console.info(WILL_DOWNLOAD + filesToDownload.size() + " files in " + outPath);

            createFolderIfNotExists(outPath);

            for (FileMeta fileToDownload : filesToDownload) {
                String localFilePath = getFileOutFullPath(outPath, fileToDownload); // /blabla/outfolder/patientLabel/myfile.fastq
                console.info(WILL_DOWNLOAD + fileToDownload.getName() + " in the folder " + localFilePath);
                downloadFile(fileToDownload.getId(), localFilePath);
            }

            zipFolderAndRemoveFilesIfRequired(outPath);
        } else {
            console.info("No output files to download for the RUN " + runId);
        }

    }

    private void createFolderIfNotExists(String path) throws IOException {

        // createDirectories also creates missing parents; the notExists check only skips the call
        // when the path already exists.
        Path outPath = Paths.get(path);
        if (Files.notExists(outPath)) {
            Files.createDirectories(outPath);
        }
    }

    private void zipFolder(Path sourceFolderPath, Path zipPath) throws IOException {
        // Walks the folder recursively and writes one entry per regular file, named by its path
        // relative to the source folder, such as "7/r.vcf". Directories get no entries of their
        // own, so empty folders are not kept. Files.copy streams each file into the current entry,
        // which is closed before the next putNextEntry.
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipPath.toFile()))) {
            Files.walkFileTree(sourceFolderPath, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    zos.putNextEntry(new ZipEntry(sourceFolderPath.relativize(file).toString()));
                    Files.copy(file, zos);
                    zos.closeEntry();
                    return FileVisitResult.CONTINUE;
                }
            });
        }
    }

    /**
     *
     * @param fileId id of the file to download
     * @param fileOutName file name out
     */
    private void downloadFile(long fileId, String fileOutName) {

        // Core single-file download: gets the hex AES key and the SAS download URL, creates the
        // parent folder, decides whether to gunzip, then streams the blob through decryption and
        // optional gunzip into a buffered file. Failures are printed and logged, never thrown.
        if (fileId > 0  &&  fileOutName != null) {

            TokenInfo tokenInfo = tokenProvider.getTokenInfo();

            console.info("Will download file " + fileId + " into " + fileOutName);

            // Both lookups use the client id of the current token.
            String hexKey = barFileService.getFileHexKey(tokenInfo.getClientId(), fileId);
            String url = barFileService.getFileDownloadUrl(tokenInfo.getClientId(), fileId);

            File outFile = new File(fileOutName);

            Path outFilePath = outFile.toPath();
            if (outFilePath.getParent() != null)
            {
                // A failure to create the parent folder stops this file before any storage access.
                if (!Files.exists(outFilePath.getParent()))
                {
                    try
                    {
                        console.info("Will create the parent folder: " + outFilePath.getParent());
                        Files.createDirectories(outFilePath.getParent());
                        console.info("Have created the parent folder: " + outFilePath.getParent());

                    }
                    catch (IOException e)
                    {
                        console.error(ERROR_OCCURRED_CREATING_PARENT_DIR + outFile + ": " + e.getMessage());
                        logger.error(ERROR_OCCURRED_CREATING_PARENT_DIR + outFile, e);
                        return;
                    }

                }
            }

            boolean hasToUncompress;

            try {
                // For .bam files with detection on, this opens and decrypts the blob once just to
                // probe it, so the blob is read twice.
                hasToUncompress = hasToUncompress(fileOutName, url, hexKey);
            }
            catch (IOException e)
            {
                console.error("Error while downloading the file " + fileId + " (reason: unable to verify compression)");
                String msg = String.format("Error while downloading the file %d (reason: unable to verify compression)", fileId);
                logger.error(msg, e);
                return;
            }

            // Errors from the download itself are kept here instead of thrown, so the outcome is
            // reported in one place below.
            Exception error = null; // in case anything fails in the download process itself

            try (InputStream decryptedIn = openAzureDecryptedStream(url,hexKey)) {

                // The try-with-resources blocks close the streams innermost first: the buffered
                // and file outputs, then the gzip reader if one was made, then the decrypted
                // stream.
                try(InputStream finalIn = hasToUncompress ? new GZIPInputStream(decryptedIn) : decryptedIn) {
                    try (FileOutputStream fout = new FileOutputStream(outFile) ;
                        OutputStream out = new BufferedOutputStream(fout)) {

                        IOUtils.copy(finalIn, out);
                    }
                }

            } catch (Exception e) {
                error = e;
            }


            if (error == null) {
                console.info("Your file has been downloaded and is available here: " + outFile);
                logger.info("Your file has been downloaded and is available here: {}", outFile);
            } else {
                console.error("Error while downloading the file " + fileId + ": " + error.getMessage());
                logger.error("Error while downloading the file {}", fileId, error);
            }
        } else {
            console.warn("Invalid file id or file out name: " + fileId + ", " + fileOutName);
        }

    }

    // Looks up the checksum in the file's FIC attributes unless --skip-md5-check is set. A null at
    // any step (attributes, data attributes or checksum) yields the empty string, which is also
    // what is passed when the check is skipped.
    public void downloadFilePlatform(Long fileId, String localFilePath) throws FicServiceException, IOException {
        String contentMd5 = "";
        if(!skipMd5Check) {
            FicAttributes ficAttributes = ficServiceClient.getFile(fileId);
            contentMd5 = Optional.ofNullable(ficAttributes).map(FicAttributes::getAttributes).map(FileAttributes::getDataAttributes).map(DataAttributes::getCheckSum).orElse("");
        }
        downloadFilePlatform(fileId, localFilePath, contentMd5);
    }

    // Creates the parent folder, then asks the FIC service for the file's encryption details. With
    // mode CLIENT_SIDE_WRAPPED, the key and salt are unwrapped and passed to the keyed chunk
    // download; otherwise the plain chunk download is used. A result that is not fully downloaded
    // throws DownloadError, whereas a failure to create the parent folder only prints an error and
    // returns.
    public void downloadFilePlatform(Long fileId, String localFilePath, String contentMd5) throws FicServiceException {
        File localFile = new File(localFilePath);

        Path outFilePath = localFile.toPath();
        if (outFilePath.getParent() != null)
        {
            if (!Files.exists(outFilePath.getParent()))
            {
                try
                {
                    console.info("Will create the parent folder: " + outFilePath.getParent());
                    Files.createDirectories(outFilePath.getParent());
                    console.info("Have created the parent folder: " + outFilePath.getParent());

                }
                catch (IOException e)
                {
                    console.error(ERROR_OCCURRED_CREATING_PARENT_DIR + localFile + ": " + e.getMessage());
                    logger.error(ERROR_OCCURRED_CREATING_PARENT_DIR + localFile, e);
                    return;
                }

            }
        }

        FileToDownload fileToDownload = new FileToDownload(fileId, localFile, contentMd5);

        FicResponse ficResponse = ficServiceClient.getWrappedEncryptionDetails(fileId);
        // A null response or a null encryption object selects the plain download.
        if (ficResponse != null && ficResponse.getEncryption() != null && ficResponse.getEncryption().getMode().equals(CLIENT_SIDE_WRAPPED)) {
            // Key and salt are each unwrapped by their own call before the download starts.
            String key = gen2PatientService.getUnwrapKey(ficResponse.getEncryption().getKey());
            String salt = gen2PatientService.getUnwrapKey(ficResponse.getEncryption().getSalt());

            DownloadResult downloadResult = fileUploadServiceClient.handleFileChunkDownloadWithKeys(fileToDownload, key, salt);
            String msg;
            if (downloadResult.fullyDownloaded) {
                msg = String.format("File %d - Finished as fully downloaded", downloadResult.fileId);
            } else {
                throw new DownloadError(downloadResult.fileId, String.format("File %d - Download failed.", downloadResult.fileId));
            }
            console.info(msg);
        } else {
            DownloadResult downloadResult = fileUploadServiceClient.handleFileChunkDownload(fileToDownload);
            String msg;
            if (downloadResult.fullyDownloaded) {
                msg = String.format("File %d - Finished as fully downloaded", downloadResult.fileId);
            } else {
                throw new DownloadError(downloadResult.fileId, String.format("File %d - Download failed.", downloadResult.fileId));
            }
            console.info(msg);

        }
    }

    // Decodes the hex string into raw AES key bytes, builds the key from all of those bytes, opens
    // the blob and wraps it with AesBytesEncryptor.decrypt. The caller owns the returned stream
    // and must close it.
    InputStream openAzureDecryptedStream(String url, String hexKey) throws IOException {


        byte[] decodedKey = Hex.decode(hexKey);
        SecretKey originalKey = new SecretKeySpec(decodedKey, 0, decodedKey.length, "AES");

        AesBytesEncryptor aesBytesEncryptor = new AesBytesEncryptor(originalKey);


        BlobInputStream inputStream = openAzureBlobInputStream(url);

        return aesBytesEncryptor.decrypt(inputStream);

    }

    // Returns true when the decrypted content should go through GZIPInputStream. For a name ending
    // in .bam, in any case, with detection on, compression.streamIsGzip decides from the decrypted
    // stream. Otherwise, any name not ending in lowercase ".gz" is gunzipped, and names ending in
    // ".gz" are written as stored. Examples: "x.vcf" gives true, "x.vcf.gz" false, and "x.bam"
    // with detection off gives true.
    boolean hasToUncompress(String fileOutName, String url, String hexKey) throws IOException {
        boolean hasToUncompress;

        if (detectBamCompression && fileOutName.toLowerCase().endsWith(".bam"))
        //special case of BAM files
        {
            try(InputStream decryptedIn = openAzureDecryptedStream(url, hexKey))
            {
                hasToUncompress = compression.streamIsGzip(decryptedIn);
            }
        }
        else
        {
            hasToUncompress = ! fileOutName.endsWith(".gz");
        }
        return hasToUncompress;
    }


}
