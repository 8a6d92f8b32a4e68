package com.sg2.upload.cli.gen2.domain;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A patient as listed by 'patient -l': SGP id, PMI id and patient reference.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PatientAdeTo {

    /**
     * The SGP patient id, the same value as PmiRecord.personalInformationId of the matching
     * record.
     */
    @JsonProperty("personalInformationId")
    public Long personalInformationId;

    /**
     * The PMI patient id, used as patientId by the order and disease calls.
     */
    @JsonProperty("medicalInformationId")
    public Long medicalInformationId;

    /**
     * NON_NULL drops userRef from the output when the patient has none.
     */
    @JsonProperty("userRef")
    public String userRef;

    public PatientAdeTo(Long personalInformationId, Long medicalInformationId, String userRef) {
        this.personalInformationId = personalInformationId;
        this.medicalInformationId = medicalInformationId;
        this.userRef = userRef;
    }
}
