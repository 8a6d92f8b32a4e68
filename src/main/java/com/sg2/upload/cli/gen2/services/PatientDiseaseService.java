/*
 * Declares attaching disease ids to an existing patient by numeric id.
 */
package com.sg2.upload.cli.gen2.services;

import com.sg2.upload.cli.gen2.domain.PatientWithDiseases;

import java.util.List;

public interface PatientDiseaseService {
    PatientWithDiseases addPatientDiseases(Long patientId, List<Long> diseaseIds);
}
