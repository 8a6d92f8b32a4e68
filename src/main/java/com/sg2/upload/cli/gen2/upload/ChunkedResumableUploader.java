package com.sg2.upload.cli.gen2.upload;

import com.sg2.upload.cli.gen2.security.TokenProvider;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Mono;

/**
 * Sends one file to the platform file service: asks where the server paused (HEAD), then PUTs the
 * file chunk by chunk from there until the server says the file is complete. Each subscription
 * starts again with the HEAD, so a retried upload resumes where the server is.
 */
@Singleton
public class ChunkedResumableUploader {
    private static final Logger logger = LoggerFactory.getLogger(ChunkedResumableUploader.class);

    private final FileUploadServiceClient fileUploadServiceClient;
    private final TokenProvider tokenProvider;

    @Inject
    public ChunkedResumableUploader(FileUploadServiceClient fileUploadServiceClient, TokenProvider tokenProvider) {
        this.fileUploadServiceClient = fileUploadServiceClient;
        this.tokenProvider = tokenProvider;
    }

    public Mono<UploadResult> uploadFile(FileToUpload fileToUpload, boolean logToConsole) {
        // fromCallable defers the work, so nothing is sent before subscription, and each
        // resubscription runs the HEAD again.
        return Mono.fromCallable(() -> upload(fileToUpload, logToConsole));
    }

    private UploadResult upload(FileToUpload fileToUpload, boolean logToConsole) {
        // The token is read once per attempt, so a token refreshed during an upload is used only
        // by a retry.
        String bearerToken = tokenProvider.getTokenInfo().getBearerToken();
        long fileLength = fileToUpload.fileLength();
        long position = fileUploadServiceClient.getPausedUploadPosition(fileToUpload, bearerToken);
        if (position == FileUploadServiceClientImpl.PAUSED_POSITION_FULLY_UPLOADED) {
            logger.info("File {} - Already fully uploaded", fileToUpload.fileId());
            return new UploadResult(fileToUpload.fileId(), fileToUpload.filePath().getName(), fileLength, fileLength, fileLength, true);
        }
        // fromPosition stays at the resume point for the whole loop, so the result counts the
        // bytes sent by this attempt.
        long fromPosition = position;
        UploadResult result;
        // Each PUT sends at most CHUNK_SIZE bytes from position; the server answers "success" with
        // the last one.
        do {
            result = fileUploadServiceClient.handleFileChunkUpload(fileToUpload, fromPosition, position, bearerToken, logToConsole);
            // Example: with 8-byte chunks and a 20-byte file starting at 0, the PUTs go at 0, 8
            // and 16, and the loop stops once position reaches 20.
            position += FileUploadServiceClientImpl.CHUNK_SIZE;
        } while (!result.fullyUploaded && position < fileLength);
        // Reaching the file length without a success reply is an error, which carries the start of
        // the last chunk.
        if (!result.fullyUploaded) {
            throw new UploadError(fileToUpload.fileId(), result.pausedPosition,
                    "The file service did not confirm the end of the upload of file " + fileToUpload.fileId());
        }
        return result;
    }
}
