package com.sg2.upload.cli.gen2.domain;

import com.sg2.upload.cli.services.sgp.to.SgpPatientTO;

/**
 * A platform patient: its PMI record (medical side) and its SGP record (personal side).
 */
public class Patient {

    public final PmiRecord pmiRecord;
    public final SgpPatientTO sgpPatientTO;

    /**
     * Both records are stored as given; neither is checked for null or for matching ids.
     */
    public Patient(PmiRecord pmiRecord, SgpPatientTO sgpPatientTO) {
        this.pmiRecord = pmiRecord;
        this.sgpPatientTO = sgpPatientTO;
    }
}
