/*
 * Tracks one parsed sample sheet by checksum and file name, with the set of all capture ids and
 * the subset still waiting to be uploaded. The pending set shrinks as updateCaptureIdCompleted is
 * called while the full set stays as it was; Jackson maps each field to the key in its annotation
 * and omits null fields.
 */
package com.sg2.upload.cli.ade;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashSet;
import java.util.Set;

/**
 * This is the JSON internal representation of the parsed sample sheet file
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SampleSheetInfo {
    @JsonProperty("md5")
    private String md5;

    @JsonProperty("fileName")
    private String fileName;

    @JsonProperty("allCaptureIds")
    private Set<Integer> allCaptureIds;

    @JsonProperty("pendingCaptureIdsToUpload")
    private Set<Integer> pendingCaptureIdsToUpload;

    /**
     * Lets Jackson build an instance before filling its fields; both sets stay null until set.
     */
    public SampleSheetInfo() { }

    public SampleSheetInfo(String md5, String fileName, Set<Integer> allCaptureIds) {
        this.md5 = md5;
        this.fileName = fileName;
        this.allCaptureIds = allCaptureIds;
        // Copying keeps removals out of allCaptureIds: with all {1, 2, 3}, completing 2 leaves
        // pending {1, 3} and all still {1, 2, 3}. A null allCaptureIds makes this throw
        // NullPointerException.
        this.pendingCaptureIdsToUpload = new HashSet<>(allCaptureIds); // Clone the set for initialization
    }

    public SampleSheetInfo(String md5, String fileName, Set<Integer> allCaptureIds, Set<Integer> pendingCaptureIdsToUpload) {
        this.md5 = md5;
        this.fileName = fileName;
        this.allCaptureIds = allCaptureIds;
        // Both sets are stored as given, so passing the same set twice makes completions shrink
        // allCaptureIds too.
        this.pendingCaptureIdsToUpload = pendingCaptureIdsToUpload;
    }

    // Marks a captureId as no longer pending after successful upload
    public void updateCaptureIdCompleted(Integer captureId) {
        // Removing an id that is not pending changes nothing.
        pendingCaptureIdsToUpload.remove(captureId);
    }

    // Getters and Setters
    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Set<Integer> getAllCaptureIds() {
        return allCaptureIds;
    }

    public void setAllCaptureIds(Set<Integer> allCaptureIds) {
        this.allCaptureIds = allCaptureIds;
    }

    public Set<Integer> getPendingCaptureIdsToUpload() {
        return pendingCaptureIdsToUpload;
    }

    public void setPendingCaptureIdsToUpload(Set<Integer> pendingCaptureIdsToUpload) {
        this.pendingCaptureIdsToUpload = pendingCaptureIdsToUpload;
    }
}
