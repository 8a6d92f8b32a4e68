package com.sg2.upload.cli.patient;

import com.sg2.upload.cli.to.LocalClientData;

import java.util.Map;

/**
 * Makes sure the patients of a legacy run exist on the BAR API.
 */
public interface LegacyPatientService {
    /**
     * @param patients the run's patients keyed by user_ref, with their SGP state
     * @return the BAR patient id of each user_ref
     */
    Map<String, Long> save(LocalClientData clientData, String sgpCookie, Map<String, AnalysisPatient> patients);
}
