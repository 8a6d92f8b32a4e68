/*
 * Declares patient operations keyed by patient reference: creating or fetching one patient, with
 * or without personal details, creating and listing several, looking one up as a PatientAdeTo, and
 * getUnwrapKey, with a Console passed to the create and list methods.
 */
package com.sg2.upload.cli.gen2.services;

import com.sg2.upload.cli.gen2.domain.Patient;
import com.sg2.upload.cli.gen2.domain.PatientAdeTo;
import com.sg2.upload.cli.tools.Console;

import java.util.List;

public interface Gen2PatientService {

    Patient createOrFetchPatient(String patientRef, Console console);

    Patient createOrFetchPatient(String patientRef, String firstName, String lastName, String birthDate, String genderCode, Console console);

    /**
     * Each string in the list is one patient reference.
     */
    List<Patient> createPatients(List<String> patientRefs, Console console);

    void listPatients(List<String> patientRefs, Console console);

    PatientAdeTo getPatientByRef(String patientRef);

    String getUnwrapKey(String key);
}
