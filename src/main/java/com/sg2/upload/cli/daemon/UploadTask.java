/*
 * Prepares and runs the upload of one bar for a daemon Session, in two phases. init reads an
 * UploadCommand and settles the MD5 and upload concurrency. It then health-checks the upload API,
 * the bar API and Azure, and refreshes the user token when it can. Next it fetches the bar and, if
 * keys or file-server references are missing, has the bar API prepare the files and copies the
 * returned keys onto them. Finally it formats the bar for upload and returns the enriched command
 * as JSON. execute takes a command whose barToUpload is set and may run a data correctness check.
 * It then blocks on an RxJava pipeline that computes MD5s and uploads files, sending progress,
 * success or failure to the Session on the topic strings below.
 */
package com.sg2.upload.cli.daemon;

import com.sg.uploader.daemon.server.Session;
import com.sg.uploader.daemon.server.Task;
import com.sg.uploader.daemon.server.messaging.Md5ComputeFailedException;
import com.sg.uploader.daemon.server.messaging.Md5UpdateFailedException;
import com.sg2.bar.api.lib.to.BarAnalysisApiTo;
import com.sg2.bar.api.lib.to.BarAnalysisFastQFilesApiTo;
import com.sg2.bar.api.lib.to.BarAnalysisFilesApiTo;
import com.sg2.bar.api.lib.to.BarApiTo;
import com.sg2.commons.lib.exceptions.SGEx;
import com.sg2.commons.lib.exceptions.SGEx_Conflict;
import com.sg2.commons.lib.exceptions.SGEx_InternalError;
import com.sg2.commons.lib.tools.Durations;
import com.sg2.upload.api.lib.to.UploadBarTo;
import com.sg2.upload.cli.daemon.connection.ConnectionReport;
import com.sg2.upload.cli.daemon.connection.ConnectionReports;
import com.sg2.upload.cli.daemon.connection.ConnectionStatus;
import com.sg2.upload.cli.exceptions.RemoteException;
import com.sg2.upload.cli.iam.IamTokenRefreshService;
import com.sg2.upload.cli.services.BarApiServices;
import com.sg2.upload.cli.services.BarApiServicesImpl;
import com.sg2.upload.cli.services.BarFormatterServices;
import com.sg2.upload.cli.services.UploadService;
import com.sg2.upload.cli.tools.ClientLogger;

import io.micronaut.context.annotation.Property;
import io.reactivex.Flowable;
import io.reactivex.internal.util.AtomicThrowable;
import io.reactivex.schedulers.Schedulers;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * As a singleton, one instance and its two configured defaults serve every task the daemon runs.
 */
@Singleton
public class UploadTask implements Task {

    /**
     * Topic names passed to Session.produce and produceError: info carries progress fractions,
     * success the final 1.0 UploadInfo, failure the errors, and connection the health-check
     * report.
     */
    public static final String INFO_TOPIC = "info";
    public static final String SUCCESS_TOPIC = "success";
    public static final String FAILURE_TOPIC = "failure";
    public static final String CONNECTION_TOPIC = "connection";

    private static final Logger logger = LoggerFactory.getLogger(UploadTask.class);

    private final ClientLogger console;
    private final UploadService uploadService;
    private final BarApiServices barServices;
    private final BarFormatterServices barFormatterServices;
    private final AzureClient azureClient;
    private final IamTokenRefreshService tokenRefreshService;

    /**
     * Default upload concurrency (sg2-api.threads) and default MD5 concurrency
     * (sg2-api.parallelism), used by init only when the command gives a value of zero or less.
     */
    @Property(name = "sg2-api.threads") int nThreads;
    @Property(name = "sg2-api.parallelism") int parallelism;

    @Inject
    public UploadTask(
            ClientLogger console,
            UploadService uploadService,
            BarApiServices barServices,
            BarFormatterServices barFormatterServices,
            AzureClient azureClient,
            IamTokenRefreshService tokenRefreshService)
    {
        this.console = console;
        this.uploadService = uploadService;
        this.barServices = barServices;
        this.barFormatterServices = barFormatterServices;
        this.azureClient = azureClient;
        this.tokenRefreshService = tokenRefreshService;
    }

    /**
     * Looks only at the first analysis, and there only at the r1 of the first FASTQ pair or at the
     * first BAM. The result is true when either lacks enc_key or file_server_ref. analyses must be
     * non-empty, and so must any non-null file list, or get(0) throws.
     */
    protected static boolean areEncKeyAndFileServRefMissing(BarApiTo bar) {
        List<BarAnalysisFastQFilesApiTo> fastQs = bar.analyses.get(0).fastqFiles;
        List<BarAnalysisFilesApiTo> BAMs = bar.analyses.get(0).bamFiles;
        return (fastQs != null && (fastQs.get(0).r1.enc_key == null || fastQs.get(0).r1.file_server_ref == null)) || (BAMs != null && (BAMs.get(0).enc_key == null || BAMs.get(0).file_server_ref == null));
    }

    /**
     * Captures the full stack trace as text so it can be stored in a ConnectionReport message.
     */
    protected static String exceptionToString(Throwable e) {
        StringWriter stringWriter = new StringWriter();
        e.printStackTrace(new PrintWriter(stringWriter));
        return stringWriter.toString();
    }

    /**
     * Runs MD5 computation on computation threads across md5Concurrency rails, merges the results
     * into one stream, then spreads them over uploadConcurrency rails on io threads. There each
     * file's upload callable runs, and progress is sent after every upload. blockingSubscribe
     * keeps the caller waiting until the stream ends. Only doFinally decides between the success
     * and failure topics, based on whether an error was recorded.
     */
    protected void processFlowables(Session sender,
            UploadBarTo barToUpload,
            String macAddress,
            List<UploadService.FicMD5> filesToComputeMd5List,
            Map<Long, UploadService.FileUploadCallable> filesToUploadCallableMap,
            int nbFileToUpload,
            ClientLogger console,
            Instant then,
            int md5Concurrency,
            int uploadConcurrency) {
        // Counts down once per finished upload. Upload rails run in parallel, so the counter must
        // be atomic.
        AtomicInteger remainingCount = new AtomicInteger(nbFileToUpload);
        // Both stages record their error here for doFinally to read. A later set replaces an
        // earlier one.
        AtomicThrowable exception = new AtomicThrowable();
        // toArray drops the element type, which is why each stage casts back to FicMD5.
        Flowable.fromArray(filesToComputeMd5List.toArray())
                .parallel(md5Concurrency)
                .runOn(Schedulers.computation(), 1)
                .doOnNext(f -> {
                    UploadService.FicMD5 ficMd5 = (UploadService.FicMD5) f;
                    logger.info("[MD5COMP] Calculating md5 for file {}", ficMd5.getFic_id());
                    // An item reaches the upload stage only after this call returns, so a file's
                    // MD5 is always computed before its upload starts.
                    uploadService.computeMD5(ficMd5, barToUpload, macAddress);
                })
                .doOnError(e -> {
                    logger.error("Error while computing md5:", e);
                    exception.set(e);
                })
                .sequential(1)
                .parallel(uploadConcurrency)
                .runOn(Schedulers.io(), 1)
                .doOnNext(f -> {
                    UploadService.FicMD5 finishedFicMd5Computation = (UploadService.FicMD5) f;
                    logger.info("[UPL] Uploading file {}",  finishedFicMd5Computation.getFic_id());
                    // Callables are keyed by fic id. An id missing from the map gives null, the
                    // call below throws, and the whole stream fails.
                    UploadService.FileUploadCallable fileUploadCallable = filesToUploadCallableMap.get(finishedFicMd5Computation.getFic_id());
                    fileUploadCallable.call();
                })
                .map(f -> {
                    logger.info("running:{}", f);
                    // Progress is the share of files done. With nbFileToUpload = 4, the first
                    // completion decrements to 3 and sends (4-3)/4 = 0.25, and the last sends 4/4
                    // = 1.0.
                    UploadInfo uploadInfo = new UploadInfo((float)(nbFileToUpload - remainingCount.decrementAndGet()) / nbFileToUpload, "upload start");
                    logger.info(">>> {}", uploadInfo);
                    sender.produce(INFO_TOPIC, uploadInfo);
                    return "OK";
                })
                .doOnError(e -> {
                    logger.error("Error during upload:", e);
                    exception.set(e);
                })
                .sequential()
                .doFinally(
                        () -> {
                            // No recorded error means every file passed both stages. The duration
                            // counts from the start instant taken in startUpload, so it includes
                            // any correctness check.
                            if (exception.get() == null) {
                                Duration uploadDuration = Duration.between(then, Instant.now());
                                console.info("Upload ended in " + Durations.toStringForDisplay(uploadDuration));
                                logger.info("Upload ended in " + Durations.toStringForDisplay(uploadDuration));
                                sender.produce(SUCCESS_TOPIC, new UploadInfo(1.0f, "upload end"));
                            } else {
                                Exception ex = (Exception) exception.get();
                                console.error("Upload failed:" + ex);
                                logger.error("Upload failed: ", ex);
                                // An MD5 compute failure adds the corrupted file name and an error
                                // code to the failure context, while an MD5 update failure adds
                                // only its code. Any other error is sent without context.
                                if (exception.get() instanceof Md5ComputeFailedException) {
                                    Map<String, Object> ctx = new HashMap<>();
                                    String filename = ((Md5ComputeFailedException) exception.get()).getCorruptedFileName();
                                    ctx.put("FILENAME", filename);
                                    ctx.put("ERROR_CODE", "MD5_COMPUTE_FAILED");
                                    sender.produceError(FAILURE_TOPIC, ex, ctx);
                                } else if (exception.get() instanceof Md5UpdateFailedException) {
                                    Map<String, Object> ctx = new HashMap<>();
                                    ctx.put("ERROR_CODE", "MD5_UPDATE_FAILED");
                                    sender.produceError(FAILURE_TOPIC, ex, ctx);
                                } else {
                                    sender.produceError(FAILURE_TOPIC, ex);
                                }
                            }
                        }
                ).blockingSubscribe(x -> logger.info("handled:"+x));
    }

    /**
     * A positive command value wins; otherwise the default is used. For example, (0, 8) gives 8
     * and (3, 8) gives 3. A non-positive default passes through unchanged, and init then rejects
     * it.
     */
    private int selectConcurrency(int concurrency, int defaultValue) {
        return concurrency > 0 ? concurrency : defaultValue;
    }

    /**
     * Sends a 0.01 progress message before anything else, so the client sees activity even if
     * deserialization fails. SGEx errors are rethrown unchanged, and any other exception is
     * wrapped in SGEx_InternalError. In both cases the failure topic is told first. Upload
     * failures inside processFlowables are reported there and do not throw back to here.
     */
    @Override
    public void execute(String payload, Session sender) {
        sender.produce(INFO_TOPIC, new UploadInfo(0.01f, "upload start"));

        UploadCommand uploadCommand = Json.deserialize(payload, UploadCommand.class);
        try {
            // -1 marks a missing id. This case is reported on the failure topic and logged, but
            // nothing is thrown.
            if (uploadCommand.barId == -1L || uploadCommand.clientId == -1L) {
                String msg = "Invalid input, missing client ID or bar ID:(" + uploadCommand.clientId + "," + uploadCommand.barId + ")";
                console.error(msg);
                logger.error(msg);
                sender.produceError(FAILURE_TOPIC, new RemoteException(msg));
            }
            else {
                startUpload(uploadCommand, sender);
            }
        } catch (SGEx ex) {
            logger.error("error ", ex);
            sender.produceError(FAILURE_TOPIC, new RemoteException("error while uploading bar " + uploadCommand.barId, ex));
            throw ex;
        } catch (Exception e) {
            SGEx_InternalError ex = new SGEx_InternalError("Upload error", "An error occurred during the upload", e);
            logger.error("{} - Error while uploading runs", ex.code, e);
            sender.produceError(FAILURE_TOPIC, new RemoteException("error while uploading bar " + uploadCommand.barId, ex));
            throw ex;
        }
    }

    private void startUpload(UploadCommand uploadCommand, Session sender) {
        long barId = uploadCommand.barId;
        console.info("Uploading run n\u00b0" + barId);
        logger.info("Uploading run n\u00b0" + barId);

        UploadBarTo barToUpload = uploadCommand.barToUpload;
        String macAddress = uploadCommand.authenticationInformation.macAddress;

        // The start instant is taken before the null check and the correctness check, so the
        // duration reported at the end covers both.
        Instant then = Instant.now();
        if (barToUpload == null) {
            throw new SGEx_Conflict("Upload bar cannot be null");
        }

        if (uploadCommand.dataCorrectnessCheckEnabled) {
            checkDataCorrectness(barToUpload);
        }

        console.info("Starting upload..");
        logger.info("Starting upload..");

        // Both the MD5 list and the fic-id-to-callable map are built in full before the pipeline
        // starts. processFlowables depends on every fic id in the list having a callable in the
        // map.
        List<UploadService.FicMD5> filesToComputeMd5List = uploadService.filesToComputeMd5List(barToUpload);
        Map<Long, UploadService.FileUploadCallable> filesToUploadCallableMap = uploadService.fileUploadCallableMap(barToUpload, macAddress);

        processFlowables(
                sender,
                barToUpload,
                macAddress,
                filesToComputeMd5List,
                filesToUploadCallableMap,
                uploadService.nbFileToUpload(barToUpload),
                console,
                then,
                uploadCommand.md5Concurrency,
                uploadCommand.uploadConcurrency);
    }

    /**
     * Blocks until the check ends. It throws SGEx_InternalError, through logError, at the first
     * group reported as not OK or when the check stream fails. The success message is printed only
     * when neither happens, and closeLine runs in either case.
     */
    private void checkDataCorrectness(UploadBarTo bar) {
        Instant then = Instant.now();

        console.info("Starting data correctness check..");

        Flowable<UploadService.DataCorrectnessCheckResult> correctnessCheckUpdates = uploadService.checkDataCorrectness(bar);
        // The check's own Flowable is consumed on the io scheduler through a single-rail wrapper.
        // The calling thread still blocks in blockingForEach until the check ends.
        Flowable
                .just(correctnessCheckUpdates)
                .parallel(1)
                .runOn(Schedulers.io())
                .map(f -> {
                    // A stream error also passes through logError, which prints the message and
                    // elapsed time before the failure propagates.
                    f.doOnError(e -> logError("Data correctness check FAILED. Details:" + e.getMessage(), Duration.between(then, Instant.now())))
                            .blockingForEach(
                            item -> {
                                if (!item.isOk()) {
                                    // logError throws, so the first bad group stops the check. The
                                    // exception passes through the map stage and reaches the outer
                                    // blockingForEach, which rethrows it to the caller.
                                    logError("Data correctness check FAILED. Truncated FASTQ data detected in one of the files:" + item.getGroup(), Duration.between(then, Instant.now()));
                                } else {
                                    logger.info("Data correctness check SUCCESS for:" + item.getGroup());
                                }
                            }
                    );
                    return "OK";
                })
                .sequential()
                .doFinally(console::closeLine)
                .blockingForEach(x -> logger.info("handled:"+x));

        // Reached only when every group reported OK.
        Duration correctnessCheckDuration = Duration.between(then, Instant.now());
        console.info("Data correctness check ended with SUCCESS in " + Durations.toStringForDisplay(correctnessCheckDuration));
    }

    /**
     * Always throws after printing, so a caller never continues past a call to it.
     */
    private void logError(String message, Duration duration) {
        console.error(message);
        console.info("Time taken" + Durations.toStringForDisplay(duration));
        throw new SGEx_InternalError(message);
    }

    /**
     * Resolves both concurrency levels and writes them back into the command, so execute receives
     * positive values. When the health checks report unreachable APIs, it sends the report on the
     * connection topic and returns the command without barToUpload. Any exception from the rest of
     * the preparation is wrapped in SGEx_InternalError, reported on the failure topic and
     * rethrown.
     */
    @Override
    public String init(String payload, Session sender) {
        UploadCommand uploadCommand = Json.deserialize(payload, UploadCommand.class);
        long barId = uploadCommand.barId;
        long clientId = uploadCommand.clientId;
        int md5ConcurrencyToUse = selectConcurrency(uploadCommand.md5Concurrency, parallelism);
        int uploadConcurrencyToUse = selectConcurrency(uploadCommand.uploadConcurrency, nThreads);
        // After selection, a value can only be zero or less when the default is too. For example,
        // a command value of 0 with a parallelism of 0 gives 0 and is rejected.
        if (md5ConcurrencyToUse <= 0) {
            logger.error("Invalid md5 concurrency level: {}. CLI default value: {}, provided config: {}", md5ConcurrencyToUse, parallelism, uploadCommand.md5Concurrency);
            throw new SGEx_InternalError("Invalid md5 concurrency level", "md5Concurrency must be greater than 0");
        }
        if (uploadConcurrencyToUse <= 0) {
            logger.error("Invalid upload concurrency level: {}. CLI default value: {}, provided config: {}", uploadConcurrencyToUse, nThreads, uploadCommand.uploadConcurrency);
            throw new SGEx_InternalError("Invalid upload concurrency level", "uploadConcurrency must be greater than 0");
        }
        uploadCommand.setMd5Concurrency(md5ConcurrencyToUse);
        uploadCommand.setUploadConcurrency(uploadConcurrencyToUse);
        try {
            console.info("Preparing run n\u00b0" + barId);
            logger.info("Preparing run n\u00b0" + barId);
            UploadCommand.AuthenticationInformation authInfo = uploadCommand.authenticationInformation;
            String userToken = authInfo.userToken;
            String macAddress = authInfo.macAddress;
            String barApiUrl = authInfo.barApiUrl;
            // The health checks run before any token refresh or bar lookup, so an unreachable API
            // stops preparation before any call that needs it.
            ConnectionReports connectionReport = checkAPI(authInfo);
            if(connectionReport.apisNotReachable()) {
                logger.info("bar [{}] Cannot be handled because of API failure", barId);
                sender.produce(CONNECTION_TOPIC, connectionReport);
                return Json.serialize(uploadCommand);
            }
            // A refresh needs both a refresh token and a strategy URL, each non-empty. Otherwise
            // the access token from the command is used as given.
            if (canRefreshToken(authInfo)) {
                logger.debug("Refresh token provided: refreshing token with {}", authInfo.authenticationStrategyUrl);
                userToken = tokenRefreshService.refreshToken(
                        userToken,
                        authInfo.refreshToken,
                        authInfo.authenticationStrategyUrl,
                        clientId);
            } else {
                logger.warn("No refresh token provided: using access token");
            }
            BarApiTo barTo = barServices.getBar(clientId, barId, userToken, macAddress, barApiUrl);
            // Preparation runs only when the sampled first file lacks a key or reference. The bar
            // API receives every file of every analysis and returns encryption keys by fic id.
            if (areEncKeyAndFileServRefMissing(barTo)) {
                logger.info("Update fics in the DB to prepare them to upload for client {} and BAR {}", clientId, barId);
                List<BarApiServicesImpl.FileToUpdateCommand> fileData = new ArrayList<>();
                // Collects r1, and r2 when present, from each FASTQ pair, or else each BAM.
                // Because of the else-if, an analysis with fastqFiles never contributes its
                // bamFiles.
                for (BarAnalysisApiTo analysis: barTo.analyses) {
                    if (analysis.fastqFiles != null) {
                        analysis.fastqFiles.forEach(
                                fastq -> {
                                    fileData.add(
                                            new BarApiServicesImpl.FileToUpdateCommand(
                                                    Long.valueOf(fastq.r1.id),
                                                    fastq.r1.file_name
                                            )
                                    );
                                    if (fastq.r2 != null) {
                                        fileData.add(
                                                new BarApiServicesImpl.FileToUpdateCommand(
                                                        Long.valueOf(fastq.r2.id),
                                                        fastq.r2.file_name
                                                )
                                        );
                                    }
                                }
                        );
                    } else if (analysis.bamFiles != null) {
                        analysis.bamFiles.forEach(
                                bam -> fileData.add(
                                        new BarApiServicesImpl.FileToUpdateCommand(
                                                Long.valueOf(bam.id),
                                                bam.file_name
                                        )
                                )
                        );
                    }
                }
                BarApiServicesImpl.FilesToUpdateCommand filesToUpdate = new BarApiServicesImpl.FilesToUpdateCommand();
                filesToUpdate.clientId = clientId;
                filesToUpdate.barId = barId;
                filesToUpdate.fileData = fileData;
                Map<Long, String> encKeyByFicId = barServices.updateFilesBeforeUpload(
                        clientId,
                        barId,
                        filesToUpdate,
                        userToken,
                        macAddress,
                        barApiUrl
                );
                // Copies the returned keys onto the same files collected above. The (long) cast
                // makes each lookup key a Long, as the map holds, because a key boxed as Integer
                // would never match. An id absent from the map leaves enc_key null.
                for (BarAnalysisApiTo analysis: barTo.analyses) {
                    if (analysis.fastqFiles != null) {
                        analysis.fastqFiles.forEach(
                                fastq -> {
                                    fastq.r1.enc_key = encKeyByFicId.get((long)fastq.r1.id);
                                    if (fastq.r2 != null) {
                                        fastq.r2.enc_key = encKeyByFicId.get((long)fastq.r2.id);
                                    }
                                }
                        );
                    } else if (analysis.bamFiles != null) {
                        analysis.bamFiles.forEach(
                            bam -> bam.enc_key = encKeyByFicId.get((long)bam.id)
                        );
                    }
                }
                logger.info("Fics updated in the DB to prepare them to upload for client {} and BAR {}", clientId, barId);
            }
            // The formatted bar also carries the upload API URL, which the upload stage reads from
            // barToUpload.
            UploadBarTo barToUpload = barFormatterServices.createJsonForUpload(barTo);
            barToUpload.uploadApiUrl = authInfo.uploadApiUrl;
            // Guards against a bar lookup returning a different bar than the command asked for.
            // The conflict is reported on the failure topic before it is thrown.
            if (barId != -1L && barToUpload.id != barId) {
                SGEx_Conflict sgExConflict = new SGEx_Conflict("Run id and file mismatch");
                sender.produceError(FAILURE_TOPIC, new RemoteException("error while uploading bar " + uploadCommand.barId, sgExConflict));
                throw sgExConflict;
            }
            uploadCommand.setBarToUpload(barToUpload);
        } catch (Exception e) {
            // InterruptedException can come from the health-check get calls. The thread's
            // interrupt flag is restored before wrapping, so callers can still see the
            // interruption.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            SGEx_InternalError ex = new SGEx_InternalError("Upload error", "An error occurred during the upload", e);
            logger.error("{} - Error while uploading run {}", ex.code, barId, e);
            sender.produceError(FAILURE_TOPIC, new RemoteException("error while uploading bar " + uploadCommand.barId, ex));
            throw ex;
        }
        return Json.serialize(uploadCommand);
    }

    /**
     * Runs the upload-API and bar-API checks at the same time on the common pool, then waits for
     * both. Each task catches its own failure and records NOT_OK with the stack trace, so get
     * throws only on interruption or an unexpected error. Azure is checked only when the upload
     * API is reachable, because its URL comes from that API. When the URL cannot be fetched, or
     * the upload API is down, Azure is marked UNKNOWN with no endpoint.
     */
    protected ConnectionReports checkAPI(UploadCommand.AuthenticationInformation authenticationInformation) throws ExecutionException, InterruptedException {
        ConnectionReports connectionReport = new ConnectionReports();
        CompletableFuture<ConnectionReport> uploadApiHealthCheckFuture = CompletableFuture.supplyAsync(
                () -> {
                    ConnectionReport uploadApiReport = new ConnectionReport();
                    uploadApiReport.endpoint = authenticationInformation.uploadApiUrl;
                    try {
                        logger.info("Upload-API healthCheck : {}", authenticationInformation.uploadApiUrl);
                        uploadService.healthCheck(authenticationInformation.uploadApiUrl);
                        logger.info("Upload-API healthCheck : OK");
                        uploadApiReport.reachable = ConnectionStatus.OK;
                    } catch (Exception e1) {
                        logger.error("Upload-API healthCheck : KO", e1);
                        uploadApiReport.reachable = ConnectionStatus.NOT_OK;
                        uploadApiReport.message = exceptionToString(e1);
                    }
                    return uploadApiReport;
                });

        CompletableFuture<ConnectionReport> barApiHealthCheckFuture = CompletableFuture.supplyAsync(
                () -> {
                    ConnectionReport barApiReport = new ConnectionReport();
                    barApiReport.endpoint = authenticationInformation.barApiUrl;
                    try {
                        barServices.healthCheck(authenticationInformation.barApiUrl);
                        logger.info("Bar-API healthCheck : OK");
                        barApiReport.reachable = ConnectionStatus.OK;
                    } catch (Exception e1) {
                        logger.error("Bar-API healthCheck : KO", e1);
                        barApiReport.reachable = ConnectionStatus.NOT_OK;
                        barApiReport.message = exceptionToString(e1);
                    }
                    return barApiReport;
                });
        connectionReport.uploadApiReport = uploadApiHealthCheckFuture.get();
        connectionReport.barApiReport = barApiHealthCheckFuture.get();

        ConnectionReport azureReport = new ConnectionReport();
        if (connectionReport.uploadApiReport.isReachable()) {
            try {
                String azureUrl = uploadService.getAzureUrl(authenticationInformation.uploadApiUrl);
                azureReport.endpoint = azureUrl;

                try {
                    azureClient.healthCheck(azureUrl);
                    azureReport.reachable = ConnectionStatus.OK;
                } catch (Exception e) {
                    logger.warn("Azure is not reachable", e);
                    azureReport.reachable = ConnectionStatus.NOT_OK;
                    azureReport.message = exceptionToString(e);
                }
            } catch (Exception e) {
                logger.warn("Cannot get azure info from upload-api, setting it as UNKNOWN");
                azureReport.reachable = ConnectionStatus.UNKNOWN;
            }
        } else {
            azureReport.reachable = ConnectionStatus.UNKNOWN;
        }
        connectionReport.azureReport = azureReport;
        return connectionReport;
    }

    /**
     * True only when a non-null command carries both a refresh token and an authentication
     * strategy URL, each non-empty.
     */
    public boolean canRefreshToken(UploadCommand.AuthenticationInformation authenticationInformation) {
        return authenticationInformation != null &&
                authenticationInformation.refreshToken != null &&
                authenticationInformation.refreshToken.length() > 0 &&
                authenticationInformation.authenticationStrategyUrl != null &&
                authenticationInformation.authenticationStrategyUrl.length() > 0;
    }

    /**
     * Overrides the default upload concurrency that init falls back to.
     */
    public void setnThreads(int nThreads) {
        this.nThreads = nThreads;
    }

    /**
     * Overrides the default MD5 concurrency that init falls back to.
     */
    public void setParallelism(int parallelism) {
        this.parallelism = parallelism;
    }
}
