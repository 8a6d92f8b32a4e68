/*
 * Uploads locally stored runs (batch analysis requests), choosing one of two mechanisms per run
 * from its stored JSON. call() first checks the lock port, then processUploads loads either the
 * run named by -i or every stored run and hands each JSON string to processSingleUpload. JSON with
 * a top-level batchAnalysis key goes to the platform bulk upload service. Anything else takes the
 * legacy path, which hashes and uploads files on RxJava parallel rails, triggers post-upload
 * workflows and deletes the local data. The barId field, set by -i or setBarId, also drives the
 * run-id mismatch checks in both paths.
 */
package com.sg2.upload.cli.commands;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sg2.commons.lib.exceptions.SGEx_Conflict;
import com.sg2.commons.lib.exceptions.SGEx_Forbidden;
import com.sg2.commons.lib.exceptions.SGEx_InternalError;
import com.sg2.commons.lib.exceptions.SGEx_NotFound;
import com.sg2.commons.lib.exceptions.SGEx_UnprocessableRequest;
import com.sg2.commons.lib.tools.Durations;
import com.sg2.upload.api.lib.to.UploadBarTo;
import com.sg2.upload.cli.daemon.UploadInfo;
import com.sg2.upload.cli.gen2.domain.BatchAnalysisWithSamples;
import com.sg2.upload.cli.gen2.domain.FileEntry;
import com.sg2.upload.cli.gen2.security.TokenInfo;
import com.sg2.upload.cli.gen2.security.TokenProvider;
import com.sg2.upload.cli.gen2.upload.BulkFileUploadService;
import com.sg2.upload.cli.gen2.upload.FileToUpload;
import com.sg2.upload.cli.gen2.upload.UploadEntry;
import com.sg2.upload.cli.security.IsAuthenticated;
import com.sg2.upload.cli.services.BarApiServices;
import com.sg2.upload.cli.services.ClientLocalDataServices;
import com.sg2.upload.cli.services.UploadService;
import com.sg2.upload.cli.tools.ClientLogger;

import io.micronaut.context.annotation.Property;
import io.reactivex.Flowable;
import io.reactivex.internal.util.AtomicThrowable;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@picocli.CommandLine.Command(name = "upload", aliases = {"up", "u"},
                             description = "Uploads the last created batch analysis request (run)")
public class SubCommand_Upload extends BaseCommand {

    private static final Logger logger = LoggerFactory.getLogger(SubCommand_Upload.class);
    // Shared mapper with Jackson's default settings, so it fails on unknown properties when
    // binding, unlike the lenient mapper built in startUploadWithLegacy.
    private static final ObjectMapper MAPPER = new ObjectMapper();

    // Sentinel for "no -i given"; the option default DEFAULT_BAR_ID+"" is a constant expression
    // ("-1"), which annotation values require.
    private static final int DEFAULT_BAR_ID = -1;
    public static final String UPLOADING_RUN = "Uploading run n°";

    private final ClientLogger console;

    @Inject UploadService uploadService;
    @Inject BulkFileUploadService platformUploadService;
    @Inject TokenProvider tokenProvider;
    @Inject BarApiServices barApiServices;

    @Property(name = "sg2-api.threads") int nThreads;

    @Property(name = "sg2-api.parallelism") int parallelism;

    @Property(name = "sg2-api.client.version") private String clientVersion;

    private ClientLocalDataServices clientLocalDataServices;

    // Port for the single-client check in lockUsage; zero or a negative value disables the check.
    @picocli.CommandLine.Option(names = {"-p", "--port"}, descriptionKey = "upload.port.desc",
                                defaultValue = "40530")
    private int port;

    @picocli.CommandLine.Option(names = {"-d", "--dry-run"}, descriptionKey = "upload.dry-run.desc",
                                defaultValue = "false")
    private boolean dryRun;

    @picocli.CommandLine.Option(names = {"-c", "--check-correctness"},
                                descriptionKey = "upload.check-correctness.desc",
                                defaultValue = "false")
    private boolean dataCorrectnessCheckEnabled;

    @picocli.CommandLine.Option(names = {"-i", "--id"}, descriptionKey = "upload.id.desc",
                                defaultValue = DEFAULT_BAR_ID+"")
    private long barId;

    // Zero, the default, means fall back to configuration: sg2-api.parallelism for MD5 work and
    // sg2-api.threads for uploads.
    @picocli.CommandLine.Option(names = {"-mc", "--md5-concurrency"},
                                descriptionKey = "upload.md5-concurrency.desc", defaultValue = "0")
    private int md5Concurrency;

    @picocli.CommandLine.Option(names = {"-uc", "--upload-concurrency"},
                                descriptionKey = "upload.upload-concurrency.desc",
                                defaultValue = "0")
    private int uploadConcurrency;

    @picocli.CommandLine.Option(names = {"-sp", "--show-progress"},
                                descriptionKey = "upload.show-progress.desc",
                                defaultValue = "false")
    private boolean logToConsole;

    @Inject
    public SubCommand_Upload(ClientLogger console, ClientLocalDataServices clds) {
        super(console);
        this.console = console;
        this.clientLocalDataServices = clds;
    }

    // Binding fails if another process already listens on the port, and handleLockException
    // reports that. The socket closes when the try block ends, so the port is checked at start
    // rather than held for the upload.
    private void lockUsage() {
        if (port <= 0) {
            return;
        }

        console.info("Starting socket lock mechanism..");
        try (ServerSocket lockSocket = new ServerSocket(port)) {
            logger.info("Lock ok, ready to upload..");
        } catch (IOException e) {
            handleLockException(e);
        }
    }

    private void handleLockException(IOException e) {
        String message = String.format(
            "Could not lock the client during upload.%n" +
            "Example Corp uploader opens a socket to ensure only one client is uploading at the same time.%n" +
            "Current socket port %d is not available%n" +
            "Either:%n - Example Corp uploader is already running on this computer%n " +
            "- Otherwise you can use the --port option and provide an available port number.", port);
        // lockUsage runs before call()'s try block, so this exception leaves call() directly
        // instead of reaching handleException.
        throw new SGEx_UnprocessableRequest(message, e);
    }

    private void processUploads() {
        console.info("Getting upload run information");

        List<String> uploadDataList;
        // With -i, only that run's stored JSON is used; otherwise every stored run is processed in
        // array order. An exception from any run ends the loop, so later runs are not attempted.
        if (barId != DEFAULT_BAR_ID) {
            uploadDataList = Collections.singletonList(clientLocalDataServices.get_upload_data(barId));
        } else {
            uploadDataList = Arrays.asList(getAllRuns());
        }

        for (String uploadData : uploadDataList) {
            processSingleUpload(uploadData);
        }
    }

    // Uploads the run given as argument, treating 0 and -1 as missing and returning 2. The barId
    // field is left unchanged, so the mismatch checks inside still compare against the field.
    protected int processUploads(long barId) {
        console.info("Getting upload run information for run id:" + barId);
        logger.info(UPLOADING_RUN + "{}", barId);
        if (barId == DEFAULT_BAR_ID || barId == 0) {
            console.error("No run id provided");
            return 2;
        }
        String uploadData = clientLocalDataServices.get_upload_data(barId);
        processSingleUpload(uploadData);
        return 0;
    }

    private void processSingleUpload(String uploadData) {
        if (isPlatformUpload(uploadData)) {
            logger.info("Uploading using platform services ...");
            startUploadWithPlatform(uploadData);
        } else {
            logger.info("Uploading using uploader v2 services ...");
            startUploadWithLegacy(uploadData);
        }
    }

    // Any parse failure falls back to the legacy path, where validateJsonContent rejects null or
    // blank content as not found.
    private boolean isPlatformUpload(String uploadData) {
        try {
            JsonNode rootNode = MAPPER.readTree(uploadData);
            return rootNode.has("batchAnalysis");
        } catch (Exception e) {
            logger.error("Error detecting platform upload from string: {}. Defaulting to uploader v2 upload mechanism", uploadData, e);
            return false;
        }
    }

    @Override
    @IsAuthenticated
    public Integer call() {
        Instant startTime = Instant.now();
        logger.debug("Start Time: {}", startTime);
        logger.info("Client version: {}", this.clientVersion);

        lockUsage();

        try {
            processUploads();
            return 0;
        } catch (Exception e) {
            handleException(e);
            return 1;
        } finally {
            Instant endTime = Instant.now();
            logger.debug("End Time: {}", endTime);
            logger.debug("Execution Duration: {} ms", Duration.between(startTime, endTime).toMillis());
        }
    }

    @NotNull
    private String[] getAllRuns() {
        String[] uploadData = clientLocalDataServices.get_upload_data();
        if (uploadData.length < 1) {
            console.info("Found no run to upload");
        } else {
            console.info("Found " + uploadData.length + " runs to upload.");
        }
        return uploadData;
    }

    private void validateJsonContent(String jsonContent) {
        logger.debug("Bar to upload in json: {}", jsonContent);
        if (jsonContent == null || jsonContent.trim().isEmpty()) {
            throw new SGEx_NotFound(
                "No upload found",
                "You first need to create a run (batch analysis request) before uploading.%n" +
                "Use 'new' command in order to create a run (batch analysis request)%n" +
                "More information with 'new --help'"
            );
        }
    }

    private BatchAnalysisWithSamples parseJsonContent(String jsonContent) throws IOException {
        return MAPPER.readValue(jsonContent, BatchAnalysisWithSamples.class);
    }

    // Applies only when -i was given; for example, -i 42 with a stored file whose id is 43 throws
    // SGEx_Conflict.
    private void validateBatchId(long barId) {
        if (this.barId != DEFAULT_BAR_ID && barId != this.barId) {
            throw new SGEx_Conflict("Run id and file mismatch");
        }
    }

    private void startUploadWithPlatform(String jsonPayload) {

        // -uc if positive, else the sg2-api.threads value.
        int uploadConcurrencyToUse = uploadConcurrency > 0 ? uploadConcurrency : nThreads;

        Instant then = Instant.now();

        validateJsonContent(jsonPayload);

        BatchAnalysisWithSamples batchAnalysis;
        try {
            batchAnalysis = parseJsonContent(jsonPayload);
        } catch (IOException e) {
            SGEx_InternalError ex = new SGEx_InternalError("Upload error", "An error occurred during the upload", e);
            logger.error("Error during upload for batch ID: {}", barId, e);
            throw ex;
        }

        // The id shown and checked comes from the parsed JSON, not from -i.
        Long batchId = batchAnalysis.getBatchAnalysis().id;
        console.info(UPLOADING_RUN + batchId);

        validateBatchId(batchId);

        // A dry run stops after parsing and id validation, so no token is read and no file is
        // touched.
        if (dryRun) {
            Duration uploadDuration = Duration.between(then, Instant.now());
            console.info("Dry-run ended in " + uploadDuration);
        } else {
            logger.info("Initiating upload with platform...");
            TokenInfo tokenInfo = tokenProvider.getTokenInfo();
            Long userId = tokenInfo.getUserId();
            Long clientId = tokenInfo.getClientId();

            // Flattens all samples into one list; for example, samples holding 3 and 2 files give
            // 5 entries, each tagged with the token's user and client ids.
            List<FileEntry> filesToUpload = batchAnalysis.getSamples().stream()
                .flatMap(sample -> sample.files.stream())
                .collect(Collectors.toList());

            List<UploadEntry> uploadEntries = filesToUpload.stream()
                .map(fileEntry -> {
                    File filePath = new File(fileEntry.userLocalPath);
                    URL fileUrl;
                    try {
                        // The checked exception from toURL is rethrown unchecked because the
                        // lambda passed to map cannot throw checked exceptions.
                        fileUrl = filePath.toURI().toURL();
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                    FileToUpload fileToUpload = new FileToUpload(
                        fileEntry.id,
                        userId,
                        clientId,
                        filePath,
                        fileEntry.contentLength,
                        fileEntry.contentMd5,
                        fileUrl
                    );
                    return new UploadEntry(fileToUpload);
                })
                .collect(Collectors.toList());

            logger.info("Uploading {} files ...", uploadEntries.size());
            logger.info("Concurrency level: {}", parallelism);

            platformUploadService.uploadFiles(uploadEntries, console, batchId, uploadConcurrencyToUse, logToConsole);
        }
    }

    private void startUploadWithLegacy(String jsonContent) {
        try {
            validateJsonContent(jsonContent);

            // Unlike MAPPER, this mapper ignores JSON fields that UploadBarTo does not declare.
            ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
                false);
            Instant then = Instant.now();
            UploadBarTo bar = mapper.readValue(jsonContent, UploadBarTo.class);

            console.info(UPLOADING_RUN + bar.id);

            if (this.barId != DEFAULT_BAR_ID && bar.id != this.barId) {
                throw new SGEx_Conflict("Run id and file mismatch");
            }

            // The check runs before the dry-run branch, so --dry-run with -c still reads the data,
            // and a failing check ends the JVM through logErrorAndExit.
            if (dataCorrectnessCheckEnabled) {
                checkDataCorrectness(bar);
            }

            if (dryRun) {
                Duration uploadDuration = Duration.between(then, Instant.now());
                console.info("Dry-run ended in " + uploadDuration);
            } else {
                // Read-only users are refused before any MD5 or upload work starts.
                if (clientLocalDataServices.get().readonly) {
                    logger.error("Read only user attempting to upload request");
                    throw new SGEx_Forbidden("Read only user cannot upload request");
                }

                AtomicThrowable exception = new AtomicThrowable();

                int targetValue = uploadService.nbFileToUpload(bar);
                AtomicInteger remainingCount = new AtomicInteger(targetValue);

                console.info("Starting upload..");
                AtomicBoolean errorDuringUpload = new AtomicBoolean(false);

                // Replaces the process-wide RxJava error handler; the flag it sets is what decides
                // between success and failure after blockingSubscribe returns.
                RxJavaPlugins.setErrorHandler(e -> {
                    errorDuringUpload.set(true);
                    StringWriter w = new StringWriter();
                    e.printStackTrace(new PrintWriter(w));
                    console.error("An error occurred during the upload: " + e.getMessage() + ", stacktrace: " + w);
                });

                String macAddress = clientLocalDataServices.get_mac_address();
                List<UploadService.FicMD5> filesToComputeMd5List = uploadService.filesToComputeMd5List(bar);
                Map<Long, UploadService.FileUploadCallable> filesToUploadCallableMap = uploadService.fileUploadCallableMap(bar, macAddress);

                // -mc if positive, else sg2-api.parallelism. Each runOn below uses a prefetch of
                // 1, so a rail takes a new file only after finishing its current one.
                // sequential(1) then hands each hashed file to the upload rails one at a time,
                // letting uploads start while other files are still hashing.
                int md5ConcurrencyToUse = md5Concurrency > 0 ? md5Concurrency : parallelism;
                int uploadConcurrencyToUse = uploadConcurrency > 0 ? uploadConcurrency : nThreads;

                // MD5 computation first, then upload of each file whose MD5 is done
                Flowable
                    .fromIterable(filesToComputeMd5List)
                    .parallel(md5ConcurrencyToUse)
                    .runOn(Schedulers.computation(), 1)
                    .doOnNext(ficMd5 -> {
                        logger.info("[MD5COMP] Calculating md5 for file {}", ficMd5.getFic_id());
                        uploadService.computeMD5(ficMd5, bar, macAddress);
                    })
                    .doOnError(e -> {
                        logger.error("Error while computing md5:", e);
                        exception.set(e);
                    })
                    .sequential(1)
                    .parallel(uploadConcurrencyToUse)
                    .runOn(Schedulers.io(), 1)
                    .doOnNext(finishedFicMd5Computation -> {
                        logger.info("[UPL] Uploading file {}", finishedFicMd5Computation.getFic_id());
                        // The callable map is keyed by file id, so each hashed file is uploaded by
                        // the callable built for it from the same bar and MAC address.
                        UploadService.FileUploadCallable fileUploadCallable = filesToUploadCallableMap.get(finishedFicMd5Computation.getFic_id());
                        fileUploadCallable.call();
                    })
                    .map(item -> {
                        logger.info("running: {}", item);
                        // Fraction of files done: with 4 files, the first completion decrements
                        // the count to 3, giving (4-3)/4 = 0.25, and the last gives 1.0. The value
                        // is only logged.
                        UploadInfo uploadInfo = new UploadInfo(
                            (float) (targetValue - remainingCount.decrementAndGet()) / targetValue, "upload start");
                        logger.info(">>> {}", uploadInfo);
                        return "OK";
                    })
                    .doOnError(e -> {
                        logger.error("Error during upload:", e);
                        exception.set(e);
                    })
                    .sequential()
                    .doFinally(console::closeLine)
                    .blockingSubscribe(x -> logger.info("handled: {}", x));

                // Workflows are triggered and local data removed only when no error reached the
                // global handler, which is where errors of the stream go.
                if (!errorDuringUpload.get()) {
                    barApiServices.triggerPostUploadWorkflows(bar.id, bar.client_id);
                    logger.info("Successfully triggered post-upload workflows for BAR {}", bar.id);
                    // Local data is removed only after the workflow trigger has returned, so a
                    // throwing trigger leaves the run stored.
                    clientLocalDataServices.removeUploadData(bar.id);
                    Duration uploadDuration = Duration.between(then, Instant.now());
                    console.info("Upload ended in " + Durations.toStringForDisplay(uploadDuration));
                } else {
                    // Stops the remaining runs, and the command exits with 1.
                    throw new SGEx_InternalError("Upload failed", "Upload of run " + bar.id + " failed");
                }
            }

        } catch (IOException e) {
            // Only IOExceptions from reading or binding are wrapped here; other exceptions leave
            // unchanged. The logged id is the barId field, which is -1 when no -i was given.
            SGEx_InternalError ex = new SGEx_InternalError("Upload error", "An error occurred during the upload", e);
            logger.error("{} - Error while uploading run {}", ex.code, barId, e);

            throw ex;
        }
    }

    // Runs the service's check flow on an io thread and blocks until it completes. Any failed item
    // or stream error calls logErrorAndExit, which ends the process, so reaching the final message
    // means no failure was reported.
    private void checkDataCorrectness(UploadBarTo bar) {
        Instant then = Instant.now();
        console.info("Starting data correctness check..");
        Flowable<UploadService.DataCorrectnessCheckResult> correctnessCheckUpdates
            = uploadService.checkDataCorrectness(bar);

        Flowable
            .just(correctnessCheckUpdates)
            .parallel(1)
            .runOn(Schedulers.io())
            .map(f -> {
                f.blockingSubscribe(
                    item -> {
                        if (!item.isOk()) {
                            logErrorAndExit(
                                "Data correctness check FAILED. Truncated FASTQ data detected in one of the files:" + item.getGroup(),
                                Duration.between(then, Instant.now()));
                        } else {
                            logger.info("Data correctness check SUCCESS for: {}", item.getGroup());
                        }
                    }
                    , e -> {
                        logErrorAndExit("Data correctness check FAILED. Details:" + e.getMessage(),
                            Duration.between(then, Instant.now()));
                    });
                return "OK";
            })
            .sequential()
            .doFinally(console::closeLine)
            .blockingSubscribe(x -> logger.info("handled: {}", x));

        Duration correctnessCheckDuration = Duration.between(then, Instant.now());
        console.info("Data correctness check ended with SUCCESS in " + Durations.toStringForDisplay(correctnessCheckDuration));
    }

    private void logErrorAndExit(String message, Duration duration) {
        console.error(message);
        console.info("Time taken" + Durations.toStringForDisplay(duration));
        // System.exit does not return, so call()'s finally block and exit-code return never run on
        // this path.
        System.exit(1);
    }

    // Sets the id that processUploads() and both mismatch checks read.
    public void setBarId(long barId) {
        this.barId = barId;
    }
}
