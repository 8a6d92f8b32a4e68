/*
 * Holds one record of sample, capture, pipeline, patient and order values as plain properties,
 * each with a private field and a matching getter and setter, with no checks or conversion of any
 * value. Every field uses a reference type, so a value that was never set reads back as null
 * rather than 0 or an empty string.
 */
package com.sg2.upload.cli.ade;

public class SampleSheet_V1 {

    /**
     * Fields keep their underscore names and the accessors follow them, as in getSample_Id and
     * setSample_Id, so code that binds by accessor name must use these exact spellings.
     */
    private String sample_Id;

    /**
     * Integer rather than int, so a missing capture id stays null; unboxing it into an int would
     * throw NullPointerException.
     */
    private Integer capture_Id;

    private Integer upload_batch;

    private String bundle_serialNumber;

    /**
     * pipeline_Id and sampleTypeId are Long while capture_Id and upload_batch are Integer, and
     * none of them is range-checked.
     */
    private Long pipeline_Id;

    private String patient_Ref;

    private String sis_No;

    private String orderId;

    /**
     * Kept as one string; any list of ids inside it is not split or parsed here.
     */
    private String phenoTypeIds;

    private String virtualPanelId;

    private String geneFilterId;

    /**
     * Held as a string, not a boolean, and its value is not interpreted here.
     */
    private String patientLock;

    /**
     * Like phenoTypeIds, kept as a single unparsed string.
     */
    private String diseasesIds;

    private String patientFirstName;

    private String patientLastName;

    /**
     * Dates, including testDate and dateCollected, are plain strings, so no format is checked and
     * no date parsing happens in this class.
     */
    private String patientDOB;

    private String patientGender;

    private String testDate;

    private String dateCollected;

    private Long sampleTypeId;

    private String libraryType;

    /**
     * Getters return the stored value as it is, and setters overwrite it, accepting null.
     */
    public String getSample_Id() {
        return sample_Id;
    }

    public void setSample_Id(String sample_Id) {
        this.sample_Id = sample_Id;
    }

    public Integer getCapture_Id() {
        return capture_Id;
    }

    public void setCapture_Id(Integer capture_Id) {
        this.capture_Id = capture_Id;
    }

    public Integer getUpload_batch() {
        return upload_batch;
    }

    public void setUpload_batch(Integer upload_batch) {
        this.upload_batch = upload_batch;
    }

    public String getBundle_serialNumber() {
        return bundle_serialNumber;
    }

    public void setBundle_serialNumber(String bundle_serialNumber) {
        this.bundle_serialNumber = bundle_serialNumber;
    }

    public Long getPipeline_Id() {
        return pipeline_Id;
    }

    public void setPipeline_Id(Long pipeline_Id) {
        this.pipeline_Id = pipeline_Id;
    }

    public String getPatient_Ref() {
        return patient_Ref;
    }

    public void setPatient_Ref(String patient_Ref) {
        this.patient_Ref = patient_Ref;
    }

    public String getSis_No() {
        return sis_No;
    }

    public void setSis_No(String sis_No) {
        this.sis_No = sis_No;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getPhenoTypeIds() {
        return phenoTypeIds;
    }

    public void setPhenoTypeIds(String phenoTypeIds) {
        this.phenoTypeIds = phenoTypeIds;
    }

    public String getVirtualPanelId() {
        return virtualPanelId;
    }

    public void setVirtualPanelId(String virtualPanelId) {
        this.virtualPanelId = virtualPanelId;
    }

    public String getGeneFilterId() {
        return geneFilterId;
    }

    public void setGeneFilterId(String geneFilterId) {
        this.geneFilterId = geneFilterId;
    }

    public String getPatientLock() {
        return patientLock;
    }

    public void setPatientLock(String patientLock) {
        this.patientLock = patientLock;
    }

    public String getDiseasesIds() {
        return diseasesIds;
    }

    public void setDiseasesIds(String diseasesIds) {
        this.diseasesIds = diseasesIds;
    }

    public void setTestDate(String testDate) {
        this.testDate = testDate;
    }

    public String getTestDate() {
        return this.testDate;
    }

    public void setDateCollected(String dateCollected) {
        this.dateCollected = dateCollected;
    }

    public String getDateCollected() {
        return this.dateCollected;
    }

    public String getPatientFirstName() {
        return patientFirstName;
    }

    public void setPatientFirstName(String patientFirstName) {
        this.patientFirstName = patientFirstName;
    }

    public String getPatientLastName() {
        return patientLastName;
    }

    public void setPatientLastName(String patientLastName) {
        this.patientLastName = patientLastName;
    }

    public String getPatientDOB() {
        return patientDOB;
    }

    public void setPatientDOB(String patientDOB) {
        this.patientDOB = patientDOB;
    }

    public String getPatientGender() {
        return patientGender;
    }

    public void setPatientGender(String patientGender) {
        this.patientGender = patientGender;
    }

    public Long getSampleTypeId() {
        return sampleTypeId;
    }

    public void setSampleTypeId(Long sampleTypeId) {
        this.sampleTypeId = sampleTypeId;
    }

    public String getLibraryType() {
        return libraryType;
    }

    public void setLibraryType(String libraryType) {
        this.libraryType = libraryType;
    }
}
