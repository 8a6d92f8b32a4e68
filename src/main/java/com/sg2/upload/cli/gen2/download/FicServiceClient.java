package com.sg2.upload.cli.gen2.download;

import com.sg2.upload.cli.gen2.domain.FicAttributes;
import com.sg2.upload.cli.gen2.domain.PlatformFileAttributes;
import com.sg2.upload.cli.gen2.upload.FicServiceException;

import java.net.MalformedURLException;
import java.time.LocalDateTime;
import java.util.List;

/**
 * Client for the file information service. getFile and the attribute filter use the v2 API and
 * getWrappedEncryptionDetails uses v1; all three send the current token as the Authorization
 * header.
 */
public interface FicServiceClient {
    /**
     * Get the readable file attributes for a given fic id
     * @param ficId the fic id
     * @return the file attributes
     * @throws MalformedURLException
     * @throws FicServiceException
     */
    FicAttributes getFile(long ficId) throws  MalformedURLException, FicServiceException;

    /**
     * Get the FileAttributes including encryption details for a given fileId
     * @param fileId the file id
     * @return the fic response
     * @throws FicServiceException
     */
    FicResponse getWrappedEncryptionDetails(Long fileId) throws FicServiceException;

    /**
     * Get the downloadable output file attributes filtered by date and storage path suffix
     * @param dateAfter
     * @param extension
     * @return the matching file attributes
     * @throws FicServiceException
     */
    public List<PlatformFileAttributes> getFileAttributesByDateAndExtension(LocalDateTime dateAfter,
                                    List<String> extension) throws FicServiceException;
}
