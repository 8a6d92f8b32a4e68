package com.sg2.upload.cli.gen2.services;

import com.sg2.upload.cli.gen2.domain.PmiRecord;

/**
 * Patient records of the patient-management service.
 */
public interface PmiService {
    PmiRecord getPmi(Long id);

    /**
     * The birth date and gender are passed as strings; no format is checked here.
     */
    PmiRecord createPmi(String birthDate, String gender);
}
