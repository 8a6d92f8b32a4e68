/*
 * Immutable description of one sample to dispatch, carrying its numbers, client and core-lab ids,
 * patient, analysis, sequencer and experiment settings. Jackson builds it through
 * DispatchSampleDeserializer, which reads each field from a JSON tree and passes it to the single
 * constructor, since the class has no setters and no default constructor. equals and hashCode
 * cover all twelve fields, so two samples match only when every value matches, and instances
 * behave consistently as keys in hash-based collections.
 */
package com.sg2.upload.cli.to;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Objects;

@JsonDeserialize(using = DispatchSampleDeserializer.class)
public class DispatchSample {

    private final String sampleNumber;
    private final String sampleRef;
    private final String purchaseOrderNumber;

    private final long communityClientDDMId;
    private final String communityClientName;
    private final long coreLabDDMId;
    private final String sampleType;
    /**
     * The only nullable number here: null means the sample has no patient, and the deserializer
     * yields null when the JSON has no patientId key.
     */
    private final Long patientId;
    private final long analysisTypeId;
    private final long sequencerId;
    private final String experimentType;
    /**
     * Filled from the JSON key interpretation, not isInterpretation.
     */
    private final boolean isInterpretation;

    /**
     * Arguments must come in the order the deserializer passes them; values are stored as given,
     * with no checks or defaults.
     */
    public DispatchSample(String sampleNumber, String sampleRef, String purchaseOrderNumber, long communityClientDDMId, String communityClientName, long coreLabDDMId, String sampleType, Long patientId, long analysisTypeId, long sequencerId, String experimentType, boolean isInterpretation) {

        this.sampleNumber = sampleNumber;
        this.sampleRef = sampleRef;
        this.purchaseOrderNumber = purchaseOrderNumber;
        this.communityClientDDMId = communityClientDDMId;
        this.communityClientName = communityClientName;
        this.coreLabDDMId = coreLabDDMId;
        this.sampleType = sampleType;
        this.patientId = patientId;
        this.analysisTypeId = analysisTypeId;
        this.sequencerId = sequencerId;
        this.experimentType = experimentType;
        this.isInterpretation = isInterpretation;
    }

    @Override
    public String toString() {
        // sampleType and experimentType are printed without quotes, unlike the other string
        // fields.
        return "DispatchSample{" +
                "sampleNumber='" + sampleNumber + '\'' +
                ", sampleRef='" + sampleRef + '\'' +
                ", purchaseOrderNumber='" + purchaseOrderNumber + '\'' +
                ", communityClientDDMId=" + communityClientDDMId +
                ", communityClientName='" + communityClientName + '\'' +
                ", coreLabDDMId=" + coreLabDDMId +
                ", sampleType=" + sampleType +
                ", patientId=" + patientId +
                ", analysisTypeId=" + analysisTypeId +
                ", sequencerId=" + sequencerId +
                ", experimentType=" + experimentType +
                ", isInterpretation=" + isInterpretation +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DispatchSample that = (DispatchSample) o;
        // Primitive fields are compared with == and reference fields, patientId included, through
        // Objects.equals, so two samples that both lack a patient are equal on that field.
        return communityClientDDMId == that.communityClientDDMId && coreLabDDMId == that.coreLabDDMId && Objects.equals(patientId, that.patientId) && analysisTypeId == that.analysisTypeId && sequencerId == that.sequencerId && isInterpretation == that.isInterpretation && Objects.equals(sampleNumber, that.sampleNumber) && Objects.equals(sampleRef, that.sampleRef) && Objects.equals(purchaseOrderNumber, that.purchaseOrderNumber) && Objects.equals(communityClientName, that.communityClientName) && Objects.equals(sampleType, that.sampleType) && Objects.equals(experimentType, that.experimentType);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the twelve fields that equals compares, so equal samples always get equal
        // hashes; a null patientId contributes 0 inside Objects.hash.
        return Objects.hash(sampleNumber, sampleRef, purchaseOrderNumber, communityClientDDMId, communityClientName, coreLabDDMId, sampleType, patientId, analysisTypeId, sequencerId,experimentType, isInterpretation);
    }

    // Getter methods
    public String getSampleNumber() {
        return sampleNumber;
    }


    public String getSampleRef() {
        return sampleRef;
    }

    public String getPurchaseOrderNumber() {
        return purchaseOrderNumber;
    }

    public long getCommunityClientDDMId() {
        return communityClientDDMId;
    }

    public String getCommunityClientName() {
        return communityClientName;
    }

    public long getCoreLabDDMId() {
        return coreLabDDMId;
    }

    public String getSampleType() {
        return sampleType;
    }

    public Long getPatientId() {
        return patientId;
    }

    public long getAnalysisTypeId() {
        return analysisTypeId;
    }

    public long getSequencerId() {
        return sequencerId;
    }

    public String getExperimentType() {
        return experimentType;
    }

    /**
     * Because of the boolean is-prefix, bean-based serializers expose this as the property
     * interpretation, the same key the deserializer reads.
     */
    public boolean isInterpretation() {
        return isInterpretation;
    }
}
