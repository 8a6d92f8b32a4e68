/*
 * Declares the local client data operations that the services rely on. They cover reading and
 * replacing the LocalClientData record, optionally for a given client id, and keeping upload data
 * keyed by bar id or looked up by file name. They also cover persisting SampleSheetInfo by sheet
 * name and supplying the MAC address, the API base URLs and the token.
 */
package com.sg2.upload.cli.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.sg2.upload.cli.ade.SampleSheetInfo;
import com.sg2.upload.cli.to.LocalClientData;

import java.util.List;
import java.util.Optional;

public interface ClientLocalDataServices {
    void reset();

    void resetAuth();

    LocalClientData get();

    LocalClientData get(Optional<Long> clientId);

    void set(LocalClientData clientData);

    void set(LocalClientData clientData, Optional<Long> clientId);

    void add_upload_data(long barId, String uploadData);

    String get_upload_data(long barId);

    String[] get_upload_data();

    long get_upload_barId(String fileName);

    List<String> get_upload_files();

    void removeUploadData();

    void removeUploadData(long barId);

    /**
     * BarApiServicesImpl sends this value as the X-Auth-UUID header whenever the caller does not
     * pass a MAC address or LocalClientData.
     */
    String get_mac_address();

    /**
     * Used by BarApiServicesImpl as the endpoint prefix in its short getBar and getUploadLimit
     * overloads and in triggerPostUploadWorkflows.
     */
    String getBarApiBaseUrl();

    String getUploadApiBaseUrl();

    void setToken(final String token);

    SampleSheetInfo getSampleSheetInfo(String sampleSheetName) throws JsonProcessingException;

    void persistSampleSheetInfo(String sampleSheetName, SampleSheetInfo sampleSheetInfo) throws JsonProcessingException;

    void removeSampleSheetsCompletely(String sampleSheetName);
}
