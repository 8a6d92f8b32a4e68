package com.sg2.upload.cli.gen2.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;

/**
 * A PMI patient. id is the PMI patient id (medical information id); personalInformationId is the
 * id of the matching SGP patient.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PmiRecord {


    /**
     * The PMI patient id, passed as patientId to the order calls (see
     * PatientAdeTo.medicalInformationId).
     */
    @JsonProperty("id")
    public Long id;
    @JsonProperty("personalInformationId")
    public Long personalInformationId;

    /**
     * Reads data.findPatientByPersonalInformationId; a JSON null there (no patient) returns null.
     */
    public static PmiRecord parsePmiRecordFromFindPatientByIdJson(String json) throws JsonProcessingException {
        return GraphqlData.one(json, PmiRecord.class, "findPatientByPersonalInformationId");
    }

    /**
     * Reads data.createPatient.patient.
     */
    public static PmiRecord parsePmiRecordFromCreatePatientJson(String json) throws JsonProcessingException {
        // Reads the nested patient object, so the path must match what the create mutation
        // selects.
        return GraphqlData.one(json, PmiRecord.class, "createPatient", "patient");
    }

    @Override
    public String toString() {
        // Lists both ids, the whole state of the record.
        return "PmiRecord{id=" + id + ", personalInformationId=" + personalInformationId + '}';
    }
}
