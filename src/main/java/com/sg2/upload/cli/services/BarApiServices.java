package com.sg2.upload.cli.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.sg2.bar.api.lib.to.BarApiTo;
import com.sg2.bar.api.lib.to.NewBarApiTo;
import com.sg2.bar.api.lib.to.PatientTo;
import com.sg2.upload.cli.daemon.ApiConnectionException;
import com.sg2.upload.cli.to.LocalClientData;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Client-side access to the BAR API; the LocalClientData parameters carry the local client
 * configuration used for each call.
 */
public interface BarApiServices {
    /**
     * Create a new patient referenced in DDM
     * @param patient patient to create
     * @return the created patient
     */
    PatientTo createPatient(final LocalClientData clientData, final PatientTo patient);

    /**
     * Retrieve list of patients from the BAR API.
     * @param userRefs list of reference of patient in DDM
     * @return list of patients
     */
    List<PatientTo> getPatients(final LocalClientData clientData, final List<String> userRefs);

    /**
     * Create a BAR into BAR API
     * @param bar barcode to create
     * @return Id of the created BAR
     */
    String createBar(final NewBarApiTo bar, final LocalClientData clientData);

    /**
     * Converts a status code (int) into a human-readable string.
     * @param code a status code
     * @return a human-readable string
     */
    String getReadableStatus(final int code);

    /**
     * Retrieve BAR status from the BAR API
     */
    int getStatus(final long client_id, final long bar_id);

    /**
     * Overload that passes the SGA token, MAC address and BAR API base URL explicitly rather than
     * relying on the shorter form.
     */
    BarApiTo getBar(long client_id, long bar_id, String sgaToken, String macAddress, String barApiBaseUrl);

    BarApiTo getBar(long client_id, long bar_id);

    /**
     * Updates files information before upload
     * @return a map of file ids and file remote associations
     * @throws JsonProcessingException
     */
    Map<Long, String> updateFilesBeforeUpload(long client_id, long bar_id, BarApiServicesImpl.FilesToUpdateCommand filesToUpdateCommand, final String sgaToken, final String macAddress, final String barApiBaseUrl) throws JsonProcessingException;

    /**
     * Checks whether service the provided URL is still up.
     *
     * @param urlBarApi url to test
     * @throws ApiConnectionException several subclasses of {@link ApiConnectionException}.
     */
    void healthCheck(final String urlBarApi) throws ApiConnectionException, IOException ;

    /**
     * Retrieve the upload limit size given the Client ID, the SGA token, the MAC address and the
     * BAR API base URL
     */
    long getUploadLimit(long client_id, String sgaToken, String macAddress, String barApiBaseUrl);

    /**
     * Retrieve the upload limit size given the Client ID
     */
    long getUploadLimit(long client_id);

    /**
     * Sends a request to the API to trigger post upload workflows.
     */
    void triggerPostUploadWorkflows(long bar_id, long client_id);
}
