package com.sg2.upload.cli.gen2.upload;

import com.sg2.upload.cli.gen2.download.DownloadResult;
import com.sg2.upload.cli.gen2.download.FileToDownload;

/**
 * Calls here are blocking and report failures as UploadError.
 */
public interface FileUploadServiceClient {

    /**
     * Gets the pause position for a file upload if it exists.
     * @param fileToUpload The file to check
     * @return The position to resume uploading from
     */
    Long getPausedUploadPosition(FileToUpload fileToUpload, String bearerToken) throws UploadError;

    /**
     * Uploads a chunk of data for a given file to the specified position.
     * @param fileToUpload The file to upload
     * @param fromPosition Where this run of the program started sending the file
     * @param pausedPosition Byte to start this chunk at
     * @param bearerToken Authorization header value
     * @param logToConsole Whether the progress is also written to the terminal
     * @return An UploadResult containing information about the uploaded chunk.
     */
    UploadResult handleFileChunkUpload(FileToUpload fileToUpload, long fromPosition, long pausedPosition, String bearerToken, boolean logToConsole) throws UploadError;

    /**
     * Downloads a file by handling chunked downloads.
     * @param file The file to download
     * @return A DownloadResult containing information about the downloaded chunk.
     */
    DownloadResult handleFileChunkDownload(FileToDownload file) throws UploadError;

    DownloadResult handleFileChunkDownloadWithKeys(FileToDownload file, String xEncryptionKey, String xEncryptionSalt) throws UploadError;
}
