/*
 * Holds one FASTQ sample as a name, a number, a tag and its files, all kept as given and
 * replaceable through setters. The tag is returned unchanged and joined as-is to the name, and
 * file validation always passes without reading the files.
 */
package com.sg2.upload.cli.ade;

import java.io.File;
import java.util.List;
import java.util.Optional;

public class FastqSample
        implements Sample {
    private String sampleName;
    private String sampleNumber;
    private String tag;
    private List<File> files;

    public FastqSample(final String sampleName, final String sampleNumber, final String tag, final List<File> files) {
        this.sampleName = sampleName;
        this.sampleNumber = sampleNumber;
        this.tag = tag;
        // The list is stored by reference, so later changes made by the caller show through
        // getFiles.
        this.files = files;
    }

    public String getSampleName() {
        return sampleName;
    }

    public void setSampleName(String sampleName) {
        this.sampleName = sampleName;
    }

    public String getSampleNumber() {
        return sampleNumber;
    }

    public void setSampleNumber(String sampleNumber) {
        this.sampleNumber = sampleNumber;
    }

    public List<File> getFiles() {
        return files;
    }

    public void setFiles(List<File> files) {
        this.files = files;
    }

    public String getTag() {
        return tag;
    }

    @Override
    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Appends the raw tag with no separator: name "S1" with tag "D" gives "S1D", while a null or
     * empty tag gives "S1" alone.
     */
    public String getSampleNameAndTag() {
        return sampleName + Optional.ofNullable(tag).orElse("");
    }

    public SampleType getSampleType() {
        return SampleType.FASTQ;
    }

    @Override
    public boolean validateSampleFiles() {
        return true; // FASTQ files are not validated
    }

    @Override
    public String toString() {
        return "ParsedFastqFiles{" + "sampleName='" + sampleName + '\'' + ", sampleNumber='" + sampleNumber + '\'' + ", tag='" + tag + '\'' + ", files=" + files + '}';
    }

}
