package com.sg2.upload.cli.patient;

import com.sg2.upload.cli.tools.ClientLogger;

import java.util.List;

/**
 * Patients of the core path, as the BAR API keeps them.
 */
public interface PatientService {
    /**
     * Creates the patients the BAR API does not know yet, in SGP first when needed.
     */
    void create(List<String> patientRefs, ClientLogger out);

    /**
     * Prints what the BAR API returns for the references, as one JSON array.
     */
    void queryDetails(List<String> patientRefs, ClientLogger out);
}
