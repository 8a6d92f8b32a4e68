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
    Long getPausedUploadPosition(FileToUpload fileToUpload, String md5) throws UploadError;

    /**
     * Uploads a chunk of data for a given file to the specified position.
     * @param file The file to upload
     * @param startPosition Bytes to start the upload from
     * @param stopPosition Byte to stop the upload at
     * @param fileMd5 MD5 of the file
     * @param lastChunk Whether this is the last chunk of the file
     * @return An UploadResult containing information about the uploaded chunk.
     */
    UploadResult handleFileChunkUpload(FileToUpload file, long startPosition, long stopPosition, String fileMd5, boolean lastChunk) throws UploadError;

    /**
     * Downloads a file by handling chunked downloads.
     * @param file The file to download
     * @return A DownloadResult containing information about the downloaded chunk.
     */
    DownloadResult handleFileChunkDownload(FileToDownload file) throws UploadError;

    DownloadResult handleFileChunkDownloadWithKeys(FileToDownload file, String accessKey, String s3SignatureV4) throws UploadError;
}
