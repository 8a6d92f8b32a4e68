/*
 * Calls the upload API for a batch of analysis files. Each file moves through three steps, in this
 * order: its MD5 hashes are sent, its size is sent, and an init call returns a resume position and
 * encryption settings. The file is then read in chunks and handed to UploadHelper. Pair-ended
 * gzipped FASTQ files can also be checked for matching content. All FileUploadCallable instances
 * built by one service share the transferred counter and start time, which fileUploadCallableMap
 * resets, so the cumulative rate covers every file of the current batch.
 */
package com.sg2.upload.cli.services;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sg.uploader.daemon.server.messaging.Md5ComputeFailedException;
import com.sg.uploader.daemon.server.messaging.Md5UpdateFailedException;
import com.sg2.bar.api.lib.to.FileApiTo;
import com.sg2.commons.lib.crypto.AesBytesEncryptor;
import com.sg2.commons.lib.crypto.MD5;
import com.sg2.commons.lib.exceptions.SGEx_InternalError;
import com.sg2.commons.lib.exceptions.SGEx_NotFound;
import com.sg2.commons.lib.exceptions.SGEx_ServiceUnavailable;
import com.sg2.commons.lib.io.FileChunkReader;
import com.sg2.ddm.client.services.SG2HttpOkhttpHelper;
import com.sg2.upload.api.lib.to.UploadBarAnalysisFilesTo;
import com.sg2.upload.api.lib.to.UploadBarAnalysisTo;
import com.sg2.upload.api.lib.to.UploadBarTo;
import com.sg2.upload.cli.daemon.ApiConnectionException;
import com.sg2.upload.cli.fastq.FastQHelper;
import com.sg2.upload.cli.to.FileUploadResponse;
import com.sg2.upload.cli.to.FileUploadTo;
import com.sg2.upload.cli.tools.ClientLogger;

import io.micronaut.context.annotation.Property;
import io.micronaut.http.HttpStatus;
import io.reactivex.Flowable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Methods to call upload apis.
 *
 */
@Singleton
public class UploadService {


    public final static MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");
    private static final Logger logger = LoggerFactory.getLogger(UploadService.class);
    /**
     * Used by call() when the server reports busy: a wait of one minute, converted to milliseconds
     * at the sleep.
     */
    private final static int BUSY_WAIT_MINUTES = 1;
    /**
     * Bytes per megabyte. The progress callback divides the byte count by it to report MB/s.
     */
    private static final long CONVERT_MBS = 1024 * 1024L;
    /**
     * Number of attempts, not the number of extra retries. computeMD5 and call() both make five
     * tries in total before giving up.
     */
    private static final int NRETRIES = 5;
    private final static ObjectMapper mapper = new ObjectMapper();
    final ClientLogger clientLogger;
    /**
     * Bytes sent by every running FileUploadCallable of this singleton. It is updated atomically
     * because uploads may run on several threads.
     */
    protected AtomicLong transferred = new AtomicLong(0);
    /**
     * Wall-clock start of the current batch in milliseconds. It is set by fileUploadCallableMap
     * and is the denominator of the rate message.
     */
    protected long start;
    @Property(name = "sg2-api.threads")
    int nThreads;
    /**
     * Pause in milliseconds after each failed attempt, including the last one before the final
     * exception is thrown.
     */
    @Property(name = "sg2-api.retry-delay", value = "4000")
    int retryDelay = 4000;
    @Property(name = "sg2-api.parallelism")
    int parallelism;
    /**
     * The chunk size (default 10485760 bytes, 10 × 1024 × 1024) is used by the file reader and is
     * also sent as the last segment of each init URL.
     */
    @Property(name = "sg2-api.chunk-size", value = "10485760")
    int chunkSize;
    ConcurrentHashMap<UploadBarTo, Flowable<FileUploadResponse>> runningUploads = new ConcurrentHashMap<>();

    @Inject
    public UploadService(ClientLogger clientLogger) {
        this.clientLogger = clientLogger;
    }

    /**
     * Runs the request synchronously on the shared OkHttp client. The caller owns the returned
     * Response and must close it.
     */
    public static Response sendRequest(Request request) throws IOException {
        return SG2HttpOkhttpHelper.getHttp_client().newCall(request).execute();
    }

    /**
     * Only an exact 200 from <url>/health passes. Any other status becomes an
     * ApiConnectionException, and the response is closed either way.
     */
    public void healthCheck(String url) throws ApiConnectionException, IOException {
        if (!url.matches("^https?://.*")) {
            throw new IllegalArgumentException("url does not start with http(s)://");
        }
        Request request = new Request.Builder()
        .url(url + "/health")
        .build();
        try (Response resp = sendRequest(request)) {
            if (resp.code() != 200) {
                throw new ApiConnectionException(new Exception("Upload Api healthCheck failed, received status "
                        + resp.code()));
            }
        }
    }

    /**
     * Returns the raw body of <uploadApiUrl>/config/azure-endpoint whatever the status code,
     * because the code is not checked.
     */
    public String getAzureUrl(String uploadApiUrl) throws IOException {
        if (!uploadApiUrl.matches("^https?://.*")) {
            throw new IllegalArgumentException("url does not start with http(s)://");
        }
        Request request = new Request.Builder()
        .url(uploadApiUrl + "/config/azure-endpoint")
        .build();
        Response resp = sendRequest(request);



        return resp.body().string();
    }


    /**
     * Hashes the file once, producing both a file MD5 and a content MD5. It then PUTs them as hex
     * with the file size to /files/setmd5/{barId}/{ficId}, retrying the PUT up to NRETRIES times.
     * It returns the same FicMD5 on success.
     */
    public FicMD5 computeMD5(FicMD5 f, UploadBarTo bar, String macAddress) throws IOException {
        File source = new File(f.fileName);
        MD5.MD5FileAndContent md5s;
        try {
            logger.info("File {} - Will compute MD5", f.fileName);
            md5s = MD5.getHashAndContentHash(source);
            logger.info("File {} - MD5 successfully computed", f.fileName);
        } catch (Exception e) {
            String msg = "File " + f.fileName + " - Error when computing MD5 of file ";
            logger.error(msg, e);
            throw  new Md5ComputeFailedException(msg, e, f.fileName);
        }
        FileApiTo fileTo = new FileApiTo();
        fileTo.setControlKey(MD5.asHex(md5s.fileMD5));
        fileTo.setControlKeyPlain(MD5.asHex(md5s.contentMD5));
        fileTo.setFileSize(source.length());
        fileTo.setId(f.fic_id);
        fileTo.setSgacltId(bar.client_id);


        // The JSON body and the request are built once, outside the loop, and the same Request is
        // sent on every attempt.
        String jsonFile = mapper.writeValueAsString(fileTo);
        logger.info("Setting MD5 for file {} {} {} {}", f.fic_id, f.fileName,MD5.asHex(md5s.fileMD5),MD5.asHex(md5s.contentMD5));
        String endpoint = String.format("%s/files/setmd5/%d/%d", bar.uploadApiUrl, bar.id, fileTo.id);
        Request request = new Request.Builder()
                .url(endpoint)
                .header("Cache-Control", "no-cache")
                .header("X-Auth-UUID", macAddress)
                .header("X-Auth-Token", f.authKey)
                .header("X-Auth-Tenant", "" + bar.client_id)
                .header("X-API-FIC", "" + f.fic_id)
                .put(RequestBody.create(JSON, jsonFile))
                .build();
        Exception thrown = null;
        // The post-decrement makes ntries 4, 3, 2, 1, 0 inside the body, giving five attempts. The
        // first pass (ntries 4) is not below NRETRIES-1, so it logs no retry warning; the second
        // pass logs "3 tries left".
        for(int ntries = NRETRIES; ntries-- > 0;) {
            if(ntries < NRETRIES-1 ) {
                logger.warn("Retrying setMD5 for file {} - {} tries left", f.fileName, ntries);
            }
            try (Response update_response = sendRequest(request)) {


                // The body is read completely before the status is checked.
                update_response.body().string();
                update_response.body().close();

                logger.debug("response for setMD5:" + update_response);
                // An ALREADY_IMPORTED status means the same MD5 is already stored. It counts as
                // success and ends the loop like a 200.
                if (update_response.code() == HttpStatus.ALREADY_IMPORTED.getCode()) {
                    logger.warn("Already set identical MD5 for FIC:" + fileTo.getId());
                } else if (update_response.code() != 200) {
                    throw new IOException("Did not get 200 as response from setMD5:" + update_response);
                }
                logger.info("MD5 updated for file " + f.fileName);
                return f;

            } catch (Exception e) {
                // Any failure, including a non-200 status turned into an IOException above, is
                // kept as the cause for the final exception. The loop then waits retryDelay before
                // the next attempt.
                logger.error("Error while updating the MD5 for file {}", f.fileName, e);
                thrown = e;
                try {
                    Thread.sleep(retryDelay);
                } catch (InterruptedException ie) {
                    // The interrupt flag is restored before aborting so that callers higher up can
                    // still see the interruption.
                    Thread.currentThread().interrupt();
                    throw new IOException("Interrupted while waiting for retry", ie);
                }
            }
        }
        // Reached only after all five attempts failed. The last exception caught becomes the
        // cause.
        throw new Md5UpdateFailedException("Error while updating the MD5 for file " + f.fileName, thrown);
    }

    /**
     * Lists R1 for every file entry and adds R2 only when the analysis is flagged pairend. The r2
     * value itself is not checked, so a pairend entry with an empty r2 still yields an R2 FicMD5.
     */
    public List<FicMD5> filesToComputeMd5List(UploadBarTo bar) {
        List<FicMD5> files = new ArrayList<>();
        bar.analyses.forEach(a -> a.files.forEach(fl -> {
            files.add(new FicMD5(fl.r1_ficid, fl.r1, fl.r1_authkey));
            if (a.pairend) {
                files.add(new FicMD5(fl.r2_ficid, fl.r2, fl.r2_authkey));
            }
        }));
        return files;
    }

    /**
     * Check data correctness.
     *
     * @param bar the upload bar
     * @return a Flowable indicating whether data correctness checks passed or not
     */
    public synchronized Flowable<DataCorrectnessCheckResult> checkDataCorrectness(UploadBarTo bar) {
        // The pair list is built eagerly on the calling thread. The checks themselves run only
        // when the returned Flowable is subscribed.
        ArrayList<PairEndedGroup> files = new ArrayList<>();
        bar.analyses.forEach(a -> a.files.forEach(fl -> {
            // Only gzipped FASTQ pairs are checked; single-end files have no R2 to compare and,
            // like the other files, produce no result.
            if ((fl.r1.endsWith(".fastq.gz") || fl.r1.endsWith(".fq.gz")) && fl.r2 != null && !fl.r2.isEmpty()) {
                files.add(new PairEndedGroup(fl.r1, fl.r2));
            }
        }));
        // run the checks concurrently on `parallelism` rails
        Flowable<DataCorrectnessCheckResult> dataCorrectnessCheck = Flowable.fromIterable(files).parallel(parallelism).runOn(Schedulers.io(), 1)
                .concatMap(f -> {
                    logger.info("checking pair-ended files for correctness:" + f);
                    try {
                        boolean match = FastQHelper.isPairEndedDataMatching(f.r1, f.r2);
                        logger.info("two last blocks match:" + match);
                        return Flowable.just(new DataCorrectnessCheckResult(f, match));
                    } catch (IOException e) {
                        logger.warn("Error while doing correctness checks for files: {},{}. Details:", f.r1, f.r2, e);
                        return Flowable.just(new DataCorrectnessCheckResult(f, false));
                    }
                })
                .sequential(1)
                .doAfterTerminate(() -> logger.info("Finished all correctness checks for bar {}:", bar.id));
        return dataCorrectnessCheck;

    }

    /**
     * Builds one callable per R1 and per non-empty R2, keyed by fic id, so a repeated fic id
     * replaces the earlier callable. Calling it also resets the shared rate counters, so it must
     * run before the callables are executed.
     */
    public Map<Long, FileUploadCallable> fileUploadCallableMap(UploadBarTo bar, String macAddress) {
        start = System.currentTimeMillis();
        transferred.set(0);
        Map<Long, FileUploadCallable> fileUploadCallableMap = new HashMap<>();
        long sgaclt_id = bar.client_id;
        for (UploadBarAnalysisTo a : bar.analyses) {
            int partitionIndex = 0;
            // For example, an analysis with 3 pairend file entries gives nPartitions 6, and the
            // R1/R2 files receive partitionIndex 0 to 5 in list order.
            int nPartitions = a.files.size() * (a.pairend ? 2 : 1);
            for (UploadBarAnalysisFilesTo f : a.files) {
                File r1File = new File(f.r1);
                fileUploadCallableMap.put(f.r1_ficid, new FileUploadCallable(sgaclt_id, bar.id, a.id, nPartitions, f.r1_ficid, partitionIndex++,
                        r1File, f.r1_authkey, bar.uploadApiUrl, macAddress));


                // R2 is included whenever its path is non-empty, regardless of the analysis
                // pairend flag. nbFileToUpload uses the same test.
                if (f.r2 != null && !f.r2.isEmpty()) {
                    File r2File = new File(f.r2);
                    fileUploadCallableMap.put(f.r2_ficid, new FileUploadCallable(sgaclt_id, bar.id, a.id, nPartitions, f.r2_ficid, partitionIndex++,
                            r2File, f.r2_authkey, bar.uploadApiUrl, macAddress));
                }
            }

        }
        return fileUploadCallableMap;

    }



    /**
     * Counts each R1 plus each non-empty R2. With distinct fic ids this equals the size of the map
     * from fileUploadCallableMap.
     */
    public synchronized int nbFileToUpload(UploadBarTo bar) {
        int size = 0;
        for (UploadBarAnalysisTo a : bar.analyses) {
            for (UploadBarAnalysisFilesTo f : a.files) {
                size++;
                if (f.r2 != null && !f.r2.isEmpty()) {
                    size++;
                }
            }
        }
        return size;
    }





    /**
     * The outcome for one R1/R2 pair. ok is true only when FastQHelper reported the pair as
     * matching without an IOException.
     */
    public class DataCorrectnessCheckResult {
        PairEndedGroup group;
        boolean ok;

        public DataCorrectnessCheckResult(PairEndedGroup group, boolean ok) {
            this.group = group;
            this.ok = ok;
        }

        public PairEndedGroup getGroup() {
            return group;
        }

        public void setGroup(PairEndedGroup group) {
            this.group = group;
        }

        public boolean isOk() {
            return ok;
        }

        public void setOk(boolean ok) {
            this.ok = ok;
        }


        @Override
        public String toString() {
            return "DataCorrectnessCheckResult{" +
                    "group=" + group +
                    ", ok=" + ok +
                    '}';
        }
    }

    /**
     * Inner, non-static class, so instances need an enclosing UploadService.
     */
    public class PairEndedGroup {
        String r1;
        String r2;

        public PairEndedGroup(String r1, String r2) {
            this.r1 = r1;
            this.r2 = r2;
        }

        public String getR1() {
            return r1;
        }

        public String getR2() {
            return r2;
        }

        @Override
        public String toString() {
            return "PairEndedGroup{" +
                    "r1='" + r1 + '\'' +
                    ", r2='" + r2 + '\'' +
                    '}';
        }
    }

    /**
     * Identifies one file for computeMD5: its fic id, its local path, and the per-file token sent
     * as X-Auth-Token.
     */
    public class FicMD5 {
        long fic_id;
        String fileName;
        String authKey;

        public FicMD5(long fic_id, String fileName, String authKey) {
            this.fileName = fileName;
            this.fic_id = fic_id;
            this.authKey = authKey;
        }

        public long getFic_id() {
            return fic_id;
        }
    }

    /**
     * call() treats this exception specially: a busy signal waits BUSY_WAIT_MINUTES and does not
     * consume an attempt.
     */
    public  class SGServerBusyException extends Exception {
        public SGServerBusyException(String responseMessage, Exception e) {
            super(responseMessage, e);
        }

        public SGServerBusyException(String responseMessage) {
            super(responseMessage);
        }
    }

    /**
     * Uploads one file as one partition of an analysis. call() wraps doUpload with retries.
     * Because the class is inner, it reads chunkSize, retryDelay and the shared rate counters from
     * the enclosing service.
     */
    public class FileUploadCallable implements Callable<FileUploadResponse> {
        final long sgaclt_id;
        final long bar_id;
        final long ana_id;
        final int nPartitions;
        final long fic_id;
        final int partitionIndex;
        final File file;
        final String authToken;
        final String uploadApiBaseUrl;
        final String macAddress;
        /**
         * Cleared at the start of each doUpload attempt and checked after the chunk upload
         * returns. If non-null, that attempt fails with the stored exception.
         */
        final AtomicReference<Exception> exceptionReference = new AtomicReference<>();

        public FileUploadCallable(
                long sgaclt_id,
                long bar_id,
                long ana_id, int nPartitions, long fic_id, int partitionIndex, File f,
                String authToken, String uploadApiBaseUrl, String macAddress) {
            this.sgaclt_id = sgaclt_id;
            this.bar_id = bar_id;
            this.ana_id = ana_id;
            this.nPartitions = nPartitions;
            this.fic_id = fic_id;
            this.partitionIndex = partitionIndex;
            this.file = f;
            this.authToken = authToken;
            this.uploadApiBaseUrl = uploadApiBaseUrl;
            this.macAddress = macAddress;
        }


        public File getFile() {
            return file;
        }

        private String makeURL(String operation, String uploadHost) {
            return String.format("%s/files/%s/%d/%d/%d/%d/%d/%d", uploadHost, operation, bar_id, ana_id, nPartitions, fic_id, partitionIndex, chunkSize);
        }

        /*
        Sends the total size of the file to the upload api.
         */
        protected void calcAndSetFileSize(String uploadHost) {

            // The size is read from disk on each attempt and sent in the URL path. The PUT body is
            // empty.
            long file_size = file.length();
            String endpoint = String.format("%s/files/setsize/%d/%d/%d", uploadHost, bar_id, fic_id, file_size);
            logger.info("Set file size: Calling endpoint {}", endpoint);

            Request request = new Request.Builder()
                    .url(endpoint)
                    .header("Accept", "application/json")
                    .header("Cache-Control", "no-cache")
                    .header("X-Auth-UUID", macAddress)
                    .header("X-Auth-Token", authToken)
                    .header("X-Auth-Tenant", "" + sgaclt_id)
                    .header("X-API-FIC", "" + fic_id)
                    .put(RequestBody.create(new byte[]{}))
                    .build();
            // Any failure, including a non-200 status, reaches the caller as SGEx_InternalError
            // with the original cause attached.
            try (Response response = sendRequest(request)) {
                if (response.code() != 200) {
                    throw new IOException("Did not get 200 as response from setSize:" + response);
                }
                logger.info("Successfully set file size for file " + file);
            } catch (Exception e) {
                logger.error("Error while setting the file size for file {}", file, e);
                throw new SGEx_InternalError("Error while setting the file size for file " + file, e);
            }
        }

        // getPosition is done in order to know the chunk from which the upload will
        // be started and also to get the encryption key for the file
        protected FileUploadTo getPosition(String uploadHost) {

            // The init call is a GET on makeURL("init"). Only 201 CREATED is accepted as a valid
            // position response.
            String endpoint = makeURL("init", uploadHost);
            logger.debug("Get position - file {}", fic_id);
            logger.info("Get Position: Calling endpoint {}", endpoint);

            Request request = new Request.Builder()
                    .url(endpoint)
                    .header("Cache-Control", "no-cache")
                    .header("X-Auth-UUID", macAddress)
                    .header("X-Auth-Token", authToken)
                    .header("X-Auth-Tenant", "" + sgaclt_id)
                    .header("X-API-FIC", "" + fic_id)
                    .get()
                    .build();

            try (Response init_response = SG2HttpOkhttpHelper.getHttp_client().newCall(request).execute()) {
                logger.debug("getPosition - file {} -> {}", fic_id, init_response.code());
                // On 201 the body is parsed into a FileUploadTo, which carries the resume
                // position, an optional key and IV, and the blob storage target.
                if (init_response.code() == HttpStatus.CREATED.getCode()) {

                    String json = init_response.body().string();
                    // the response carries the encryption key and the container SAS, so it is not logged
                    logger.info("Received upload init response for file {}", fic_id);
                    FileUploadTo fileUploadTo = mapper.readValue(json, FileUploadTo.class);


                    logger.debug("getPosition - file {} - chunk {}", fic_id, fileUploadTo);
                    return fileUploadTo;

                } else {

                    logger.error("failed:" + init_response + ":" + init_response.body().string());
                    throw new SGEx_InternalError("Did not get acceptable continue value :" + init_response.code());
                }

            } catch (Throwable e) {

                logger.warn("Could not reach endpoint : {}", uploadHost);
                // The catch takes every Throwable, so a non-201 status, a JSON parse error and a
                // network failure all reach the caller as SGEx_NotFound.
                throw new SGEx_NotFound("Could not reach endpoint :" + uploadHost, new Exception(e));
            }
        }

        /**
         * A single upload attempt. The steps must run in this order: set the size, ask for the
         * position and key, then stream the chunks from that position.
         */
        private FileUploadResponse doUpload() throws Exception {

            exceptionReference.set(null);

            logger.info("call() on:" + Thread.currentThread().getName() + ":" + this);
            // A failure here or in getPosition throws out of doUpload, and call() counts it as a
            // failed attempt.
            calcAndSetFileSize(uploadApiBaseUrl);
            FileUploadTo fileUploadTo = getPosition(uploadApiBaseUrl);
            // a position of -1 means the file is already completely uploaded
            if (fileUploadTo.getPosition() == -1L) {
                logger.info("File:" + file + " already completely uploaded");
                return new FileUploadResponse(this, "ok");
            }
            // Without an encryption key from the server, the reader gets a null encryptor.
            AesBytesEncryptor aesBytesEncryptor = fileUploadTo.getEncKey() != null ?
                    new AesBytesEncryptor(fileUploadTo.getEncKey()) : null;

            // The reader starts at the server's position, so an interrupted file resumes rather
            // than restarting. It is closed even when the upload throws.
            try (FileChunkReader reader =
                         new FileChunkReader(bar_id, ana_id, fic_id, file, fileUploadTo.getPosition(), chunkSize, aesBytesEncryptor, fileUploadTo.getFirstChunkIv())) {
                UploadHelper.uploadFileInChunks(reader, fileUploadTo.getSgacltId(),
                        fileUploadTo.getFileServerRef(),
                        fileUploadTo.getBlobContainerSAS(),
                        fileUploadTo.getEndpoint(),
                        fileUploadTo.getContainerName(),
                        (p) -> {
                            // p is the byte count just reported. The rate is the total sent across
                            // all files divided by the milliseconds since start. For example,
                            // 20971520 bytes after 4000 ms gives 20971520 × 1000 / 1048576 / 4000
                            // = 5.00 mb/s.
                            long sent = transferred.addAndGet(p);
                            String msg = "Cumulative rate: " + String.format("%.2f mb/s", sent * 1000. / CONVERT_MBS / (System.currentTimeMillis() - start));
                            clientLogger.infoReuseLine(msg);
                        });

                // Even if uploadFileInChunks returns normally, a stored exception makes this
                // attempt fail.
                if (exceptionReference.get() != null) {
                    logger.error("Upload failed,rethrowing:" + file, exceptionReference.get());
                    throw exceptionReference.get();
                }

            }

            return new FileUploadResponse(this, "ok");
        }

        @Override
        public FileUploadResponse call() throws Exception {

            Exception thrown = null;

            // Up to NRETRIES attempts, counted the same way as in computeMD5. The loop returns on
            // the first successful doUpload.
            for (int ntries = NRETRIES; ntries-- > 0; ) {
                try {
                    return doUpload();
                }
                catch (SGServerBusyException e)
                {
                    logger.warn("server busy:"+e.getMessage() + ", waiting "+BUSY_WAIT_MINUTES+" minutes and adding a retry, ntries:"+ ntries);
                    // Undoes the decrement, so busy responses retry without limit. Each one costs
                    // the one-minute wait plus retryDelay.
                    ntries++;
                    Thread.sleep(BUSY_WAIT_MINUTES * 60 * 1000);
                } catch (Exception e) {
                    logger.warn("failed doUpload:" + e.getMessage() + ", ntries:" + ntries);
                    logger.debug("failed doUpload:", e);
                    thrown = e;
                }
                // Runs after every failure, including the busy case and the last attempt before
                // the exception below.
                Thread.sleep(retryDelay);
            }
            // Thrown after five non-busy failures, carrying the last exception seen.
            throw new SGEx_ServiceUnavailable("Failed uploading:" + fic_id + "," + file, thrown);
        }

        @Override
        public String toString() {
            return "FileUploadCallable{" +
                    "bar_id=" + bar_id +
                    ", ana_id=" + ana_id +
                    ", nPartitions=" + nPartitions +
                    ", fic_id=" + fic_id +
                    ", partitionIndex=" + partitionIndex +
                    ", file=" + file +
                    '}';
        }
    }

}
