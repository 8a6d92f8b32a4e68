/*
 * Jackson bean for one analysis entry of an ADE payload: sample and multiplex ids, pipeline and
 * sample-type ids, library type, serial numbers, order, HPO, disease, panel and filter ids,
 * patient details and dates. Unknown JSON keys are ignored on input. On output, null strings and
 * lists are left out.
 */
package com.sg2.upload.cli.ade.protocol;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Represents the core definition for a single analysis request within an ADE protocol payload.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AnalysisDefinition {


    @JsonProperty("sampleId")
    private String sampleId;

    @JsonProperty("multiplexId")
    private String multiplexId;

    /**
     * A primitive, so a missing JSON value reads as 0, and NON_NULL never drops it on output.
     */
    @JsonProperty("sgaPipelineId")
    private long sgaPipelineId;

    @JsonProperty("userRef")
    private String userRef;

    @JsonProperty("patientRef")
    private String patientRef;

    /**
     * Like sgaPipelineId, defaults to 0 when absent and is always written.
     */
    @JsonProperty("sampleTypeId")
    private long sampleTypeId;

    @JsonProperty("libraryType")
    private String libraryType;

    @JsonProperty("bdsNumber")
    private String bdsNumber;

    @JsonProperty("sisNumber")
    private String sisNumber;

    @JsonProperty("orderId")
    private String orderId;

    /**
     * A null list is omitted from output, but an empty list is written as an empty array.
     */
    @JsonProperty("hpoIds")
    private List<String> hpoIds;

    @JsonProperty("virtualPanelId")
    private String virtualPanelId;

    @JsonProperty("geneFilterId")
    private String geneFilterId;

    /**
     * Defaults to false when absent. Being primitive, it is always serialized.
     */
    @JsonProperty("patientLock")
    private boolean patientLock;

    /**
     * The JSON name is "diseaseIds" while the field and accessors use "diseasesIds"; the field
     * annotation ties the accessors to the JSON name.
     */
    @JsonProperty("diseaseIds")
    private List<String> diseasesIds;

    /**
     * The patient details are kept as free strings, with no format enforced here.
     */
    @JsonProperty("patientFirstName")
    private String patientFirstName;

    @JsonProperty("patientLastName")
    private String patientLastName;

    /**
     * Kept as a string with no parsing or validation, so any text in the payload passes through
     * unchanged.
     */
    @JsonProperty("patientDOB")
    private String patientDOB;

    @JsonProperty("patientGender")
    private String patientGender;

    /**
     * Both dates are raw strings like patientDOB, and their format is whatever the payload
     * supplies.
     */
    @JsonProperty("testDate")
    private String testDate;

    @JsonProperty("dateCollected")
    private String dateCollected;

    /**
     * Jackson needs this no-argument constructor to create the object before calling the setters.
     */
    public AnalysisDefinition() {
    }

    public String getSampleId() { return sampleId; }
    public void setSampleId(String sampleId) { this.sampleId = sampleId; }

    public String getMultiplexId() { return multiplexId; }
    public void setMultiplexId(String multiplexId) { this.multiplexId = multiplexId; }

    public long getSgaPipelineId() { return sgaPipelineId; }
    public void setSgaPipelineId(long sgaPipelineId) { this.sgaPipelineId = sgaPipelineId; }

    public String getUserRef() { return userRef; }
    public void setUserRef(String userRef) { this.userRef = userRef; }

    public long getSampleTypeId() { return sampleTypeId; }
    public void setSampleTypeId(long sampleTypeId) { this.sampleTypeId = sampleTypeId; }

    public String getLibraryType() { return libraryType; }
    public void setLibraryType(String libraryType) { this.libraryType = libraryType; }

    public String getBdsNumber() { return bdsNumber; }
    public void setBdsNumber(String bdsNumber) { this.bdsNumber = bdsNumber; }

    public String getSisNumber() { return sisNumber; }
    public void setSisNumber(String sisNumber) { this.sisNumber = sisNumber; }

    public String getOrderId() { return orderId; }
    public void setOrderId(String orderId) { this.orderId = orderId; }

    public List<String> getHpoIds() { return hpoIds; }
    public void setHpoIds(List<String> hpoIds) { this.hpoIds = hpoIds; }

    public String getVirtualPanelId() { return virtualPanelId; }
    public void setVirtualPanelId(String virtualPanelId) { this.virtualPanelId = virtualPanelId; }

    public String getGeneFilterId() { return geneFilterId; }
    public void setGeneFilterId(String geneFilterId) { this.geneFilterId = geneFilterId; }

    public boolean isPatientLock() { return patientLock; }
    public void setPatientLock(boolean patientLock) { this.patientLock = patientLock; }

    public List<String> getDiseasesIds() { return diseasesIds; }
    public void setDiseasesIds(List<String> diseasesIds) { this.diseasesIds = diseasesIds; }

    public String getTestDate() { return testDate; }
    public void setTestDate(String testDate) { this.testDate = testDate; }

    public String getDateCollected() { return dateCollected; }
    public void setDateCollected(String dateCollected) { this.dateCollected = dateCollected; }

    public String getPatientFirstName() { return patientFirstName; }
    public void setPatientFirstName(String patientFirstName) { this.patientFirstName = patientFirstName; }

    public String getPatientLastName() { return patientLastName; }
    public void setPatientLastName(String patientLastName) { this.patientLastName = patientLastName; }

    public String getPatientDOB() { return patientDOB; }
    public void setPatientDOB(String patientDOB) { this.patientDOB = patientDOB; }

    public String getPatientGender() { return patientGender; }
    public void setPatientGender(String patientGender) { this.patientGender = patientGender; }

    public String getPatientRef() { return patientRef; }
    public void setPatientRef(String patientRef) { this.patientRef = patientRef; }
}
