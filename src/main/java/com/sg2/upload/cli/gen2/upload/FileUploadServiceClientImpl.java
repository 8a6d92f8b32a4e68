/*
 * Talks to a file service over HTTP for resumable uploads and for downloads. A HEAD query gives
 * the byte offset where a file's upload stopped. A PUT then sends at most one CHUNK_SIZE slice of
 * the local file from that offset and reads a JSON reply to tell a finished file from a partial
 * one. GET requests save a file to disk, either with an optional MD5 check or with encryption
 * headers. The service base URL is rebuilt on every request from the current account's
 * configuration and token, and the class holds no per-transfer state besides the injected
 * collaborators and a static JSON mapper.
 */
package com.sg2.upload.cli.gen2.upload;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sg2.commons.lib.crypto.CipherUtils;
import com.sg2.ddm.client.services.SG2HttpOkhttpHelper;
import com.sg2.upload.cli.account.AccountManager;
import com.sg2.upload.cli.account.UserClientAccount;
import com.sg2.upload.cli.gen2.download.DownloadError;
import com.sg2.upload.cli.gen2.download.DownloadResult;
import com.sg2.upload.cli.gen2.download.FileToDownload;
import com.sg2.upload.cli.gen2.security.TokenInfo;
import com.sg2.upload.cli.gen2.security.TokenProvider;
import com.sg2.upload.cli.to.LocalClientData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;
import java.util.function.LongConsumer;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The only instance fields are the two final injected collaborators, so one shared instance serves
 * every transfer; all progress and bitrate state is created inside each call.
 */
@Singleton
public class FileUploadServiceClientImpl implements FileUploadServiceClient {

    /**
     * Sentinel that getPausedUploadPosition returns when the server answers the HEAD query with
     * 200; being negative, it cannot clash with a real byte offset.
     */
    public static final long PAUSED_POSITION_FULLY_UPLOADED = -2;
    /**
     * 100 × 1024 × 1024 = 104,857,600 bytes, the largest body one PUT carries; it fits in an int,
     * which uploadContentLength and the remaining parameter of writeChunkToStream rely on.
     */
    public static final int CHUNK_SIZE = 100 * 1024 * 1024;
    /**
     * Used as the position in UploadError when an upload or download times out, in place of a
     * known offset.
     */
    public static final int PAUSED_POSITION_UNKNOWN = -1;
    /**
     * Size of the copy buffer in writeChunkToStream; 128 full blocks make one LENGTH_1_MB, so
     * progress fires about every 128 blocks.
     */
    public static final int BLOCK_LENGTH = 8192;
    public static final  int LENGTH_1_MB = 1024 * 1024;
    /**
     * 300,000, passed to the helper's HTTP client for the position query, the chunk upload and the
     * plain download.
     */
    public static final int READ_TIMEOUT = 5 * 60 * 1000;
    private static final Logger logger = LoggerFactory.getLogger(FileUploadServiceClientImpl.class);
    /**
     * Static and shared by all calls; used only to parse upload replies.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    private final AccountManager accountManager;
    private final TokenProvider tokenProvider;

    /**
     * Both collaborators are read again on every URL build and download, so an account or token
     * change takes effect on the next request.
     */
    @Inject
    public FileUploadServiceClientImpl(AccountManager accountManager, TokenProvider tokenProvider) {
        this.accountManager = accountManager;
        this.tokenProvider = tokenProvider;
    }

    /**
     * Copies a range of a local file to an output stream, reporting progress along the way.
     * @param fromPosition position in the local file to start reading at
     * @param remaining number of bytes to copy
     * @param output stream to write to
     * @param local file to read from
     * @param progress receives the current file position roughly every megabyte
     * @param fileUploadProgress updated after every block read
     * @throws IOException if write operation fails
     */
    static void writeChunkToStream(long fromPosition,
                                   int remaining,
                                   OutputStream output, // network stream
                                   RandomAccessFile local, //local file
                                   LongConsumer progress,
                                   FileUploadProgress fileUploadProgress) throws IOException {
        // Seeking first makes the copy independent of where the file pointer was left by earlier
        // use of the handle.
        local.seek(fromPosition);
        byte[] block = new byte[BLOCK_LENGTH];
        int writtenSinceProgress = 0;
        long currentFilePosition = fromPosition;
        // Reporting the start position before any read means even an empty range produces progress
        // calls.
        progress.accept(currentFilePosition);
        int readLength;

        // Each read asks for at most what is left of the range, so the loop ends when remaining
        // reaches 0 (a read of length 0 returns 0) or at end of file (-1). Example: remaining
        // 20,000 reads 8192, 8192 and 3616, then a zero-length read stops it.
        while ((readLength = local.read(block, 0, Math.min(BLOCK_LENGTH, remaining))) > 0) {
            // fileUploadProgress is given the position after this block before the block is
            // written.
            fileUploadProgress.update(currentFilePosition + readLength);

            // Write and consume
            output.write(block, 0, readLength);
            // Flushing after each block pushes every 8 KiB out of local buffers, so reported
            // positions follow data handed to the sink rather than data held back.
            output.flush();
            remaining -= readLength;

            // Progress
            writtenSinceProgress += readLength;
            currentFilePosition += readLength;
            // A threshold rather than equality, because a short block can carry the counter past 1
            // MiB; resetting it to 0 drops the overshoot.
            if (writtenSinceProgress >= LENGTH_1_MB) {
                writtenSinceProgress = 0;
                progress.accept(currentFilePosition);
            }
        }
        // Send a final progress report (send 100%)
        progress.accept(currentFilePosition);
    }

    /**
     * Thins progress events. Even percentages below 100 give a Progress with the latest bitrate,
     * exactly 100 gives one with the mean bitrate, and odd values give null, which the caller
     * skips. Example: 37 gives null, 38 gives the last bitrate, 100 gives the mean.
     */
    private static Progress createProgressStatus(Bitrate bitrate, long newFilePosition, long percentile) {
        Progress progress;
        if (percentile % 2 == 0 && percentile < 100) {
            progress = new Progress(newFilePosition, percentile, bitrate.lastBitrateMBPerSecond());
        } else if (percentile == 100) {
            progress = new Progress(newFilePosition, 100L, bitrate.meanBitrateMBPerSecond());
        } else {
            progress = null;
        }
        return progress;
    }

    /**
     * The upload and position URLs are the same /v2/upload/{id} resource; the position query
     * reaches it with HEAD and the upload with PUT.
     */
    URL constructFileUploadUrl(Long fileId) throws MalformedURLException, FileServiceUrlException {
        String url = autodetectFileServiceUrl() + "/v2/upload/";
        logger.info("FILE SVC: file upload url: {}", url+fileId);
        return new URL(url + fileId);
    }

    URL constructFilePositionUrl(Long fileId) throws MalformedURLException, FileServiceUrlException {
        String url = autodetectFileServiceUrl() + "/v2/upload/";
        logger.info("FILE SVC: file position url: {}", url+fileId);
        return new URL(url + fileId);
    }

    /**
     * Downloads use the /v1/{id} path on the same base URL.
     */
    URL constructFileDownloadUrl(Long fileId) throws MalformedURLException, FileServiceUrlException {
        String url = autodetectFileServiceUrl() + "/v1/";
        logger.info("FILE SVC: file download url: {}", url+fileId);
        return new URL(url + fileId);
    }

    /**
     * The base comes from FileServiceUrl.buildPlatformUrl, which combines the current account's
     * configured ddm_file_svc_upload_url with the source_sga value of the current token; nothing
     * is cached between calls.
     */
    String autodetectFileServiceUrl() throws FileServiceUrlException {
        UserClientAccount userClientAccount = accountManager.currentAccount();
        LocalClientData clientData = userClientAccount.clientData;
        TokenInfo tokenInfo = tokenProvider.getTokenInfo();
        String ddmFileSvcUploadUrlFromConfiguration = clientData.ddm_file_svc_upload_url;
        logger.info("FILE SVC: configured ddm_file_svc_upload_url: {}", ddmFileSvcUploadUrlFromConfiguration);
        String ddmFileSvcUploadUrl = FileServiceUrl.buildPlatformUrl(
                ddmFileSvcUploadUrlFromConfiguration,
                tokenInfo.getSource_sga()
        );
        logger.info("FILE SVC: detected productionUrl: {}", ddmFileSvcUploadUrl);
        return ddmFileSvcUploadUrl;
    }

    /**
     * Sends a HEAD request and turns the status into a position. 200 gives
     * PAUSED_POSITION_FULLY_UPLOADED, 206 gives the X-Paused-Length header as a long, and any
     * other status fails. Checked failures, including a 206 without the header, are rethrown
     * wrapped in RuntimeException. A non-numeric header value escapes as NumberFormatException
     * from parseLong.
     */
    @Override
    public Long getPausedUploadPosition(FileToUpload fileToUpload, String bearerToken) {
        Long fileId = fileToUpload.fileId();
        try {
            URL queryPositionUrl = constructFilePositionUrl(fileId);
            logger.info("File {} - Querying paused position at {}", fileId, queryPositionUrl);
            Request request = new Request.Builder().url(queryPositionUrl.toString())
                    .header("Accept", "*/*")
                    .header("Authorization", bearerToken).head().build();
            Response response = SG2HttpOkhttpHelper.getHttp_client(READ_TIMEOUT)
                    .newCall(request)
                    .execute();

            int responseCode = response.code();
            if (response.code() == 200) {
                logger.info("File {} - Query paused position: fully uploaded", fileId);
                return PAUSED_POSITION_FULLY_UPLOADED;
            } else if (responseCode == 206) {
                String xPausedLength = response.header("X-Paused-Length");
                // A 206 must carry the offset, because without it there is no position to resume
                // from.
                if (xPausedLength == null)
                    throw new IOException("Missing paused Position from server");

                long pausedPosition = Long.parseLong(xPausedLength);
                logger.info("File {} - Query paused position: {}", fileId, pausedPosition);
                return pausedPosition;
            }
            throw new IOException("Unexpected Http Status: " + responseCode);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        } catch (FileServiceUrlException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Uploads one chunk starting at pausedPosition and decides from the JSON reply whether the
     * file is complete. fromPosition is not used to read the file; it is only carried into
     * UploadResult and into UploadError for failures other than timeouts and server-reported
     * errors.
     */
    @Override
    public UploadResult handleFileChunkUpload(
            FileToUpload fileToUpload,
            long fromPosition,
            long pausedPosition,
            String bearerToken,
            boolean logToConsole
    ) throws UploadError {
        String fileName = fileToUpload.filePath().getName();
        final Long fileId = fileToUpload.fileId();
        final long fileSize = fileToUpload.fileLength();
        // Created per call, so the progress display state is not shared across chunks.
        FileUploadProgress fileUploadProgress = new FileUploadProgress(fileName, fileId, fileSize, logToConsole);
        try {
            URL url = constructFileUploadUrl(fileId);
            logger.info("File {} - Uploading file {}, total bytes: {} from position: {} to {}",
                    fileId, fileToUpload.filePath(), fileToUpload.fileLength(), fromPosition, url);
            logger.info("File {} - Querying paused position ...", fileId);
            Bitrate bitrate = Bitrate.newBitrate();
            bitrate.measure(pausedPosition); //Set first (offset)
            logger.info("File {} - Paused position: {}", fileId, pausedPosition);

            logger.info("File {} - Uploading Chunk ... (pausedPosition: {} localFileSize:{}) on endpoint {}",
                    fileId, pausedPosition, fileToUpload.fileLength(), url);
            // The body is one CHUNK_SIZE unless the rest of the file is shorter. Example with a
            // 250 MiB file: paused at 100 MiB, 200 < 250, so 100 MiB is sent; paused at 200 MiB,
            // 300 is not below 250, so the last 50 MiB is sent.
            final int uploadContentLength = pausedPosition +CHUNK_SIZE < fileToUpload.fileLength() ? CHUNK_SIZE : (int)(fileToUpload.fileLength() - pausedPosition);
            RequestBody stream = new RequestBody() {
                @Override
                public MediaType contentType() {
                    return MediaType.parse("application/octet-stream");
                }

                @Override
                public void writeTo(BufferedSink sink) throws IOException {
                    // The file is opened inside writeTo, so every time the client writes the body
                    // it gets a fresh handle, and try-with-resources closes it when writing ends.
                    try (RandomAccessFile stream = new RandomAccessFile(fileToUpload.filePath(), "r")) {
                        writeChunkToStream(pausedPosition, uploadContentLength, sink.outputStream(), stream,
                                (newFilePosition) -> {
                                    // The percentage is taken against the whole file, not this
                                    // chunk. Example: 50 MB into a 200 MB file gives 25, and
                                    // integer floor division keeps it at or below 100. A
                                    // zero-length file is at 100 from the start.
                                    long percentile = fileToUpload.fileLength() == 0 ? 100 : Math.floorDiv(newFilePosition * 100, fileToUpload.fileLength());
                                    bitrate.measure(newFilePosition);
                                    Progress progress = createProgressStatus(bitrate, newFilePosition, percentile);
                                    if (progress!=null) {
                                        logger.debug("File {} - Progress {}% - Bitrate {} MB/s",
                                                fileId,
                                                progress.percent,
                                                progress.bitrate);
                                    }
                                }, fileUploadProgress);
                    }
                }

                // Must match the byte count writeChunkToStream writes; the same
                // uploadContentLength bounds both.
                @Override
                public long contentLength() {
                    return uploadContentLength;
                }
            };
            Request request = new Request.Builder().url(url)
                    .put(stream)
                    .addHeader("Accept", "application/x-json-stream")
                    .addHeader("Content-Type", "application/octet-stream")
                    .addHeader("X-Content-First-Byte", String.valueOf(pausedPosition))
                    .addHeader("Authorization", bearerToken)
                    .addHeader("X-Content-MD5", (pausedPosition == 0 ? String.valueOf(fileToUpload.fileMD5()) : ""))
                    .build();
            // The bearer token is left out of the logged headers
            logger.info("File {} - Uploading Chunk ... Request Headers: {}", fileId,
                    request.headers().newBuilder().removeAll("Authorization").build());
            try (Response response = SG2HttpOkhttpHelper.getHttp_client(READ_TIMEOUT)
                    .newCall(request)
                    .execute()) {
                int responseCode = response.code();
                // The body is read in full here, while try-with-resources keeps the response open,
                // and the response is closed afterwards.
                String responseBody = response.body() != null ? response.body().string() : "";
                // Both 200 and 202 count as accepted; what follows depends on the JSON keys in the
                // body.
                if (responseCode == 202 || responseCode == 200) { //202 accepted http or 200 OK
                    logger.info("[upload] File {} - Uploading Chunk ... Success. (pausedPosition: {}, httpCode: {}, body: {})",
                            fileId, pausedPosition, responseCode, responseBody);
                    // A "success" key means the server holds the whole file. An "error" key
                    // becomes an UploadError at pausedPosition. With neither key, the chunk was
                    // taken and more of the file remains.
                    JsonNode json = mapper.readTree(responseBody);
                    if (json.has("success")) {
                        logger.info("File {} - Uploading Chunk ... (pausedPosition: {}) - File Fully Uploaded",
                                fileId, pausedPosition);
                        return new UploadResult(fileId, fileName, fileSize, fromPosition, pausedPosition,
                                true);
                    } else if (json.has("error")) {
                        String jsonError = json.get("error").asText();
                        logger.error("File {} - Uploading Chunk ... (pausedPosition: {}) - " +
                                        "Upload error from server {}",
                                fileId, pausedPosition, jsonError);
                        throw new UploadError(fileId, pausedPosition, jsonError);
                    }
                    logger.info("File {} - Uploading Chunk ... (pausedPosition: {}) - File Partially Uploaded", fileId, pausedPosition);
                    return new UploadResult(fileId, fileName, fileSize, fromPosition, pausedPosition,
                            false);
                }
                logger.error(
                        "[upload] File {} - Uploading Chunk ... Error. (pausedPosition: {} - httpCode: {}, errorBody: {})",
                        fileId, pausedPosition, responseCode, responseBody);
                // Any other status fails with the caller's fromPosition as the reported position.
                throw new UploadError(
                        fileId,
                        fromPosition,
                        "Unexpected Http Status " + responseCode
                );
            }
        } catch (SocketTimeoutException e) {
            // SocketTimeoutException is a subclass of IOException, so this catch must stay before
            // the general one; it reports PAUSED_POSITION_UNKNOWN instead of an offset.
            logger.error("File {} - Timed out uploading chunk (pausedPosition: {})",
                    fileId, pausedPosition);
            throw new UploadError(fileId, PAUSED_POSITION_UNKNOWN,  "Timed out querying paused position", e);
        } catch (IOException | FileServiceUrlException e) {
            logger.error(
                "[upload] File {} - Uploading Chunk ... Error. (pausedPosition: {} - error: {})",
                    fileId, pausedPosition, e.getMessage(), e);
            // Other I/O and URL failures keep fromPosition as the position in the error.
            throw new UploadError(fileId, fromPosition, "Upload failed with error", e);
        }
    }

    /**
     * Downloads the whole file with one GET carrying a bearer token built from the current token,
     * streams it to disk, and checks MD5 when an expected value is set. Any 2xx status counts as
     * success. Other statuses return an unsuccessful DownloadResult instead of throwing.
     */
    @Override
    public DownloadResult handleFileChunkDownload(FileToDownload fileToDownload) throws UploadError {
        Long fileId = fileToDownload.fileId();
        try {

            long start = System.currentTimeMillis();
            URL url = constructFileDownloadUrl(fileToDownload.fileId());
            // Without a target path, the local path falls back to "tmp-" followed by the file id.
            String localFilePath = fileToDownload.filePath() != null ?
                    fileToDownload.filePath().getPath() : "tmp-" + fileId;
            logger.info("File {} - Downloading file to {} from {}", fileId, localFilePath, url);
            TokenInfo tokenInfo = tokenProvider.getTokenInfo();
            String bearerToken = "Bearer " + tokenInfo.getToken();

            Request request = new Request.Builder().url(url)
                    .header("Authorization", bearerToken)
                    .header("Accept", "application/octet-stream")
                    .get()
                    .build();

            try (Response response = SG2HttpOkhttpHelper.getHttp_client(READ_TIMEOUT)
                    .newCall(request)
                    .execute()) {
                if (response.isSuccessful()) {
                    MessageDigest md = MessageDigest.getInstance("MD5");
                    int bytesRead;

                    // obtains input bytes from the server
                    String fileName = "";
                    // The header value is read but not used, and fileName stays empty, so nothing
                    // from the response shapes saveFilePath.
                    response.header("Content-Disposition");

                    // Disabled filename detection, we will force overwrite the predefined file name
                    String saveFilePath = localFilePath + File.separator + fileName;

                    // opens an output stream to save into file
                    try (InputStream inputStream = Objects.requireNonNull(response.body()).byteStream();
                         OutputStream outputStream = new FileOutputStream(saveFilePath)) {

                        byte[] buffer = new byte[4096];

                        // The digest is fed block by block as data is written, and only when the
                        // expected MD5 is not the empty string; in that case validateMd5 skips the
                        // check as well.
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytesRead);
                            if (!Objects.equals(fileToDownload.contentMd5(), "")) {
                                md.update(buffer, 0, bytesRead);
                            }
                        }
                    }
                    logger.info("File {} - Downloaded to: {}, file size= {}", fileId,
                            saveFilePath, Files.size(Paths.get(saveFilePath)));
                    // Runs after both streams are closed, so the file is fully written before any
                    // mismatch is raised.
                    validateMd5(fileToDownload, md, fileId);
                    logger.info("File {} downloaded in {}ms", fileId, System.currentTimeMillis() - start);
                    return new DownloadResult(fileId, true);
                } else {
                    logger.error("No file to download. Server replied HTTP code: {}", response.code());
                    return new DownloadResult(fileId, false);
                }
            }
        } catch (SocketTimeoutException e) {
            // As in the upload, the timeout catch comes before IOException and throws UploadError
            // with PAUSED_POSITION_UNKNOWN, while other I/O and URL errors become DownloadError.
            logger.error("File {} - Timed out downloading chunk", fileId);
            throw new UploadError(fileId,
                    PAUSED_POSITION_UNKNOWN,
                    "Timed out querying paused position",
                    e);
        } catch (IOException | FileServiceUrlException e) {
            logger.error("[download] File {} - Downloading Chunk ... Error. (error: {})",
                    fileId, e.getMessage());
            // Each stack frame is logged as a separate error line.
            for(StackTraceElement ste: e.getStackTrace()) {
                logger.error( ste.toString());
            }
            throw new DownloadError(fileId, "Download failed with error", e);
        } catch (NoSuchAlgorithmException e) {
            // MessageDigest.getInstance throws this only when the runtime offers no MD5
            // implementation.
            logger.error("File {}, md5 Algorithm exception.", fileId);
            throw new DownloadError(fileId,"MD5 algorithm exception.", e);
        }
    }

    /**
     * Works like handleFileChunkDownload but sends X-Encryption-Key and X-Encryption-Salt headers
     * and performs no MD5 check. Only status 200 counts as success, and it uses the helper's
     * client without the READ_TIMEOUT argument.
     */
    @Override
    public DownloadResult handleFileChunkDownloadWithKeys(FileToDownload fileToDownload,
                                                          String xEncryptionKey,
                                                          String xEncryptionSalt) throws UploadError {
        Long fileId = fileToDownload.fileId();
        try {

            URL url = constructFileDownloadUrl(fileToDownload.fileId());
            String localFilePath = fileToDownload.filePath().getPath();
            logger.info("File {} - Downloading file to {} from {}", fileId,
                    localFilePath, url);
            TokenInfo tokenInfo = tokenProvider.getTokenInfo();
            String bearerToken = "Bearer " + tokenInfo.getToken();

            if (localFilePath == null) localFilePath = "tmp-" + fileId;

            logger.info("File " + fileId + " - Downloading from: " + url +
                    " to: " + localFilePath);

            Request request = new Request.Builder().url(url.toString())
                    .header("Accept", "application/octet-stream")
                    .header("Authorization", bearerToken)
                    .header("X-Encryption-Key", xEncryptionKey)
                    .header("X-Encryption-Salt", xEncryptionSalt)
                    .get()
                    .build();

            Response response =
                    SG2HttpOkhttpHelper.getHttp_client().newCall(request).execute();
            int responseCode = response.code();


            if (responseCode == 200) {

                // obtains input bytes from the server
                int bytesRead = -1;
                String fileName = "";
                // As in the plain download, the header value is ignored and fileName stays empty.
                response.header("Content-Disposition");
                InputStream inputStream = response.body().byteStream();


                //disabled filename detection
                String saveFilePath = localFilePath + File.separator + fileName;
                // opens an output stream to save into file
                FileOutputStream outputStream = new FileOutputStream(saveFilePath);

                byte[] buffer = new byte[4096];
                // Copies the body in 4 KiB blocks until read returns -1.
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }

                outputStream.close();
                inputStream.close();

                logger.info("File " + fileId + " - Downloaded to: " + localFilePath + ", file size= " + Files.size(Paths.get(localFilePath)));
                return new DownloadResult(fileId, true);
            } else {
                logger.error("No file to download. Server replied HTTP code: " + responseCode);
                return new DownloadResult(fileId, false);
            }
        } catch (SocketTimeoutException e) {
            logger.error("File {} - Timed out downloading chunk", fileId);
            throw new UploadError(fileId,
                    PAUSED_POSITION_UNKNOWN,
                    "Timed out querying paused position",
                    e);
        } catch (IOException | FileServiceUrlException e) {
            logger.error("[download] File {} - Downloading Chunk ... Error. (error: {})",
                    fileId, e.getMessage());
            for(StackTraceElement ste: e.getStackTrace()) {
                logger.error( ste.toString());
            }
            throw new DownloadError(fileId, "Download failed with error", e);
        }
    }

    /**
     * Compares the output of CipherUtils.bytesToHex on the digest with the expected MD5 by exact
     * string equality, so the expected value must use the same hex formatting. A mismatch throws
     * DownloadError, while an empty expected value only logs that the check was skipped. Calling
     * digest() also resets md.
     */
    private static void validateMd5(FileToDownload fileToDownload, MessageDigest md, Long fileId) {
        if (!Objects.equals(fileToDownload.contentMd5(), "") && md != null) {
            String downloadedFileMd5 = CipherUtils.bytesToHex(md.digest());
            if (!Objects.equals(downloadedFileMd5, fileToDownload.contentMd5())) {
                logger.error("File {} - MD5 mismatch. Expected: {}, Actual: {}",
                        fileId, fileToDownload.contentMd5(), downloadedFileMd5);
                throw new DownloadError(fileId, "MD5 mismatch for downloaded file");
            }
            logger.info("File {} - MD5 verified successfully", fileId);
        } else {
            logger.info("File {} - Md5 check is skipped!", fileId);
        }
    }
}
