/*
 * Maps the patient returned by an add-diseases call, together with its disease rows, and prints
 * both for logs. parseFromAddPatientDiseasesJson steps through data, addPatientDiseases and
 * patient, then binds that node, with one Disease for each element of diseases.
 */
package com.sg2.upload.cli.gen2.domain;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

/**
 * No ignoreUnknown is set here, so with the unconfigured mapper any extra key in the patient or
 * disease JSON makes binding throw.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PatientWithDiseases {

    public static final ObjectMapper mapper = new ObjectMapper();
    @JsonProperty("id")
    public Long id;
    @JsonProperty("clientId")
    public Long clientId;
    @JsonProperty("personalInformationId")
    public Long personalInformationId;
    @JsonProperty("userRef")
    public String userRef;
    @JsonProperty("patientNumber")
    public Long patientNumber;
    @JsonProperty("diseases")
    public List<Disease> diseases;

    /**
     * Nested static, so Jackson can build it without an outer instance.
     */
    public static class Disease {
        @JsonProperty("id")
        public Long id;
        @JsonProperty("patientId")
        public Long patientId;
        @JsonProperty("diseaseId")
        public Long diseaseId;
        @JsonProperty("insertUser")
        public Long insertUser;

        @Override
        public String toString() {
            return "Disease{" +
                    "id=" + id +
                    ", patientId=" + patientId +
                    ", diseaseId=" + diseaseId +
                    ", insertUser=" + insertUser +
                    '}';
        }
    }

    public static PatientWithDiseases parseFromAddPatientDiseasesJson(String json) throws JsonProcessingException {
        JsonNode root = mapper.readTree(json);
        // The patient sits one level deeper than in the other responses. A missing level at any
        // depth still ends as a missing node, not null, so the single check below covers all three
        // steps.
        JsonNode patientNode = root.path("data").path("addPatientDiseases").path("patient");

        if (patientNode.isMissingNode()) {
            throw new IllegalArgumentException("Error parsing response: " + json);
        }

        // The list inside the printed form uses each Disease's own toString.
        return mapper.treeToValue(patientNode, PatientWithDiseases.class);
    }

    @Override
    public String toString() {
        return "PatientWithDiseases{" +
                "id=" + id +
                ", clientId=" + clientId +
                ", personalInformationId=" + personalInformationId +
                ", userRef='" + userRef + '\'' +
                ", patientNumber=" + patientNumber +
                ", diseases=" + diseases +
                '}';
    }
}
