/*
 * Uploads a batch of files concurrently with Reactor, verifying or computing each file's MD5
 * before handing it to ChunkedResumableUploader, then reports the duration and throughput and
 * deletes the batch's local upload data. Entries are spread over `parallelism` rails on the
 * boundedElastic scheduler. Each entry goes through isMd5Matched, then uploadFile, with up to 15
 * backed-off retries, and a failure that remains becomes an UploadError. Successful results are
 * counted and printed as they arrive, then merged back into one list and summarised, while any
 * error stops the process with exit status 1. The caller's thread waits on a latch until the flow
 * ends.
 */
package com.sg2.upload.cli.gen2.upload;

import com.google.common.base.Strings;
import com.sg2.commons.lib.tools.Durations;
import com.sg2.upload.cli.gen2.md5.MD5Utils;
import com.sg2.upload.cli.services.ClientLocalDataServices;
import com.sg2.upload.cli.tools.ClientLogger;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;
import reactor.util.retry.Retry;

/**
 * One shared instance: each run keeps its counter and latch in local variables, so no state is
 * carried between calls.
 */
@Singleton
public class BulkFileUploadService {

    private static final Logger logger = LoggerFactory.getLogger(BulkFileUploadService.class.getName());
    ChunkedResumableUploader uploader;
    private ClientLocalDataServices clientLocalDataServices;

    @Inject
    public BulkFileUploadService(ChunkedResumableUploader uploader, ClientLocalDataServices clientLocalDataServices) {
        this.uploader = uploader;
        this.clientLocalDataServices = clientLocalDataServices;
    }

    /**
     * Blocks the calling thread until the whole flow has ended, summary and cleanup included (the
     * reactor threads are daemon threads, so the program could otherwise end before them).
     */
    public void uploadFiles(List<UploadEntry> uploadEntries, ClientLogger console, Long batchId, int parallelism, boolean logToConsole) {
        // Start time for the summary, so the reported duration covers MD5 work and retries as well
        // as the transfer itself.
        Instant then = Instant.now();
        int totalFiles = uploadEntries.size();
        logger.info("[upload] {} files to upload", totalFiles);

        logger.info("[upload] Starting upload with platform ...");

        // Incremented from several rails at once, hence atomic; it counts only successes, so the
        // shown "n/total" never includes failed files.
        AtomicInteger processedFilesCount = new AtomicInteger(0);
        // Released once the flow has ended, after the summary and the cleanup below.
        CountDownLatch latch = new CountDownLatch(1);

        // parallel splits the entries over `parallelism` rails, and runOn gives each rail a
        // boundedElastic worker, so the blocking MD5 hashing and uploads never run on the caller's
        // thread.
        Flux.fromIterable(uploadEntries)
                .parallel(parallelism)
                .runOn(Schedulers.boundedElastic())
                .flatMap(request -> {
                    logger.info("Processing upload entry: {}", request.fileToUpload().fileId());
                    // A retry resubscribes to this whole chain, but the MD5 result is a Mono.just
                    // value, so it is not recomputed; only the flatMap below, and with it the
                    // upload call, runs again.
                    return isMd5Matched(request)
                            .flatMap(md5Result -> {
                                // Boolean.TRUE.equals also treats a null flag as a mismatch.
                                if (Boolean.TRUE.equals(md5Result.isMd5Matched())) {
                                    logger.info("MD5 check passed for file: {}", request.fileToUpload().fileId());
                                    // When no check was asked the MD5 here is the registered one,
                                    // so the file keeps it.
                                    request.fileToUpload().setFileMD5(md5Result.md5());
                                    return uploader.uploadFile(request.fileToUpload(), logToConsole);
                                } else {
                                    logger.warn("MD5 check failed for file: {}. Skipping upload.", request.fileToUpload().fileId());
                                    console.warn("MD5 check failed for file: " + request.fileToUpload().fileId() + ". Skipping upload.");
                                    // A mismatch is an error, so it passes through the same
                                    // retries and, once they run out, stops the whole run.
                                    return Mono.error(new UploadError(
                                            request.fileToUpload().fileId(),
                                            FileUploadServiceClientImpl.PAUSED_POSITION_UNKNOWN,
                                            "MD5 check failed for file: " + request.fileToUpload().fileId()));
                                }
                            })
                            // Handle retries directly on the Mono chain for each file
                            .retryWhen(Retry.backoff(15, Duration.ofSeconds(2))
                                    .maxBackoff(Duration.ofSeconds(300))
                                    .doBeforeRetry(retrySignal -> {
                                        // This figure is only logged, while the real delay comes
                                        // from Retry.backoff; for example, at 0 before the first
                                        // retry it logs 1 s, at 3 it logs 8 s, and from 9 on (512)
                                        // it logs the 300 s cap.
                                        long retryCount = retrySignal.totalRetriesInARow();
                                        long backoffInSeconds = Math.min((long) (Math.pow(2, retryCount) * 1), 300);
                                        logger.error("Error occurred: " + retrySignal.failure().getMessage() + ". Retry attempt: " + retrySignal.totalRetriesInARow() + ". Retrying in: " + backoffInSeconds + " seconds.");
                                    }))
                            // If all retries fail, wrap the error with the file id
                            .onErrorResume(e1 -> {
                                // Wrapping keeps the file id in the UploadError, so the final
                                // error names the file that failed.
                                String friendlyMessage = "Failed to process entry: " + request.fileToUpload().fileId() + " even after 15 retries. Reason: " + e1.getMessage();
                                logger.error("Error occurred: {}", friendlyMessage);
                                return Mono.error(new UploadError(request.fileToUpload().fileId(), FileUploadServiceClientImpl.PAUSED_POSITION_UNKNOWN, friendlyMessage));
                            });
                })
                .doOnNext(result -> {
                    int currentCount = processedFilesCount.incrementAndGet();  // Atomically increment the file count
                    logger.info("Processed file: {} ({} of {})", result.fileId, currentCount, totalFiles);
                    System.out.print("\r\033[K"); // Return to the start of the line and erase it
                    console.info("Uploaded file: Name = " + result.fileName + ", ID = " + result.fileId + " (" + currentCount + "/" + totalFiles + ")");
                })
                .sequential()  // Move back to a sequential flow after parallel processing
                .doOnError(e -> {
                    // Any error from any rail ends the JVM here with status 1, so the remaining
                    // uploads, the summary and the cleanup do not run; the empty error consumer
                    // given to subscribe only keeps Reactor from treating the error as unhandled.
                    logger.error("Error occurred: ", e);  // Capture file and error details
                    console.error("Upload failed with error: " + e.getMessage());
                    System.exit(1);
                })
                .collectList()  // Collect all results from the flow
                .doFinally(signal -> latch.countDown()) // runs after the subscriber below
                .subscribe(resultList -> {
                    // Reached only when every entry produced a result, since any error has already
                    // ended the process.
                    logger.info("All files successfully uploaded!");

                    Duration uploadDuration = Duration.between(then, Instant.now());
                    console.info("Upload ended in " + Durations.toStringForDisplay(uploadDuration));
                    logger.info("Upload ended");

                    // Once all uploads are complete, evaluate the upload rate
                    double totalBytes = resultList.stream().mapToLong(UploadResult::getTotalBytes).sum();
                    // For example, 250 MB over 100 s gives a rate of 2.5 MB/s.
                    double totalMegabytes = totalBytes / FileUploadServiceClientImpl.LENGTH_1_MB;
                    // A run under one millisecond makes this 0, so the rate becomes Infinity, or
                    // NaN when no bytes were sent.
                    double totalSeconds = uploadDuration.toMillis() / 1000.0;
                    double rate = totalMegabytes / totalSeconds;
                    // Rounds to two decimals: 2.456 gives round(245.6) = 246, then 2.46.
                    rate = Math.round(rate * 100.0) / 100.0;
                    console.info("Upload rate: " + rate + " MB/s");
                    logger.info("Upload rate: {} MB/s", rate);

                    // Cleanup after the upload is complete
                    cleanupFilesAfterUpload(batchId);

                }, e -> {});

        // Wait until all files have been uploaded
        try {
            latch.await();  // Block the main thread until all uploads are done
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller; the method then returns while the flow
            // keeps running in the background.
            Thread.currentThread().interrupt();
            console.error("Upload was interrupted");
        }
    }

    /**
     * Removes the batch's locally stored upload data; it is called only after every file
     * succeeded, so a failed run leaves that data in place.
     */
    private void cleanupFilesAfterUpload(Long batchId) {
        clientLocalDataServices.removeUploadData(batchId);
    }

    /**
     * With no registered MD5, the file's MD5 is computed and always accepted. With one registered
     * and md5Check set, it is computed and compared ignoring case. Otherwise the registered value
     * is accepted unchecked. Hashing runs synchronously when this is called, on the rail's worker
     * thread.
     */
    Mono<Md5CheckResult> isMd5Matched(UploadEntry requestUpload) {
        logger.info("[upload] File {} - Checking MD5 ...", requestUpload.fileToUpload().fileId());

        FileToUpload fileToUpload = requestUpload.fileToUpload();
        String registeredMD5 = fileToUpload.fileMD5();
        if (Strings.isNullOrEmpty(registeredMD5)) {
            logger.warn("[upload] File {} - No MD5 registered in the run creation step. Skipping MD5 comparison.", fileToUpload.fileId());
            logger.info("[upload] File {} - Computing MD5 for upload step ...", fileToUpload.fileId());
            String computedMD5 = MD5Utils.computeMD5(fileToUpload.filePath());
            return Mono.just(new Md5CheckResult(true, computedMD5));

        } else {
            if (requestUpload.md5Check()) {
                logger.info("[upload] File {} - MD5 check asked.", fileToUpload.fileId());
                String computedMD5 = MD5Utils.computeMD5(fileToUpload.filePath());
                // Ignoring case means the two digests need not share the same hex letter case.
                if (computedMD5.equalsIgnoreCase(registeredMD5)) {
                    logger.info("[upload] File {} - MD5 check passed.", fileToUpload.fileId());
                    return Mono.just(new Md5CheckResult(true, computedMD5));
                } else {
                    logger.error("[upload] File {} - MD5 check failed.", fileToUpload.fileId());
                    return Mono.just(new Md5CheckResult(false, computedMD5));
                }
            } else {
                return Mono.just(new Md5CheckResult(true, registeredMD5));
            }
        }
    }
}
