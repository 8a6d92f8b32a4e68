package com.sg2.upload.cli.ade;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sample backed by BAM files; its tag is always reported with a leading hyphen, so "D" becomes
 * "-D".
 */
public class BamSample
        implements Sample {
    private static final Logger logger = LoggerFactory.getLogger(BamSample.class);
    private String sampleName;
    private String sampleNumber;
    private String tag;
    private List<File> files;

    public BamSample(String sampleName, String sampleNumber, String tag, List<File> files) {
        this.sampleName = sampleName;
        this.sampleNumber = sampleNumber;
        this.tag = tag;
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

    /**
     * An untagged sample (null or empty tag) has no tag, as for FASTQ samples; a tag already
     * starting with a hyphen gets a second one.
     */
    public String getTag() {
        // the tag is reported with a leading hyphen
        return tag == null || tag.isEmpty() ? null : "-" + tag;
    }

    @Override
    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Example: name "S1" with tag "D" gives "S1-D"; this goes through getTag, so the hyphen is
     * included. An untagged sample gives its name alone.
     */
    public String getSampleNameAndTag() {
        return getSampleName() + (getTag() == null ? "" : getTag());
    }

    public SampleType getSampleType() {
        return SampleType.BAM;
    }

    @Override
    public boolean validateSampleFiles() {
        return true; // BAM files are not validated
    }

    @Override
    public String toString() {
        // The label says ParsedBAMFiles and shows the raw tag, without the hyphen added by getTag.
        return "ParsedBAMFiles{" + "sampleName='" + sampleName + '\'' + ", sampleNumber='" + sampleNumber + '\'' + ", tag='" + tag + '\'' + ", files=" + files + '}';
    }

}
