package com.sg2.upload.cli.ade;

import java.io.File;
import java.util.List;

/**
 * Common view of a parsed sample, whatever its file format.
 */
public interface Sample {

    /**
     * Gets the name of the sample.
     *
     * @return the sampleName
     */
    String getSampleName();

    /**
     * Set the name of the sample
     * @param sampleName
     */
    void setSampleName(final String sampleName);

    /**
     * Gets the sample number.
     * @return the sample number
     */
    String getSampleNumber();

    /**
     * Sets the sample number.
     * @param sampleNumber
     */
    void setSampleNumber(String sampleNumber);

    /**
     * @return Gets the list of associated files
     */
    List<File> getFiles();

    /**
     * Sets the files
     * @param files
     */
    void setFiles(List<File> files);

    /**
     * This is the symbolic tag, which may be D, DW, R and so on, which has
     * to be read from the sample sheet. VCF samples do not have one.
     *
     * @return the tag
     */
    String getTag();

    /**
     * Sets the tag
     * @param tag
     */
    void setTag(final String tag);

    /**
     * Returns the sample name combined with its tag, used to match the files of a sample.
     *
     * @return a string with sample name and tag (if any) to be used when generating patient file apportionment.
     */
    String getSampleNameAndTag();

    /**
     * Returns the type of the sample, which is VCF, FASTQ or BAM
     * @return the sample type
     */
    SampleType getSampleType();

    /**
     * Validates the set of files associated to a given sample.
     *
     * @return true in case of success, false otherwise
     */
    boolean validateSampleFiles();

    /**
     * Possible sample types
     */
    public static enum SampleType {
        /**
         * Matches the three implementations: VcfSample, FastqSample and BamSample.
         */
        VCF, FASTQ, BAM
    }
}
