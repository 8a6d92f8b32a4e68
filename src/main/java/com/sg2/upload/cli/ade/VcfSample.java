/*
 * Holds one VCF sample and checks that each of its files exists and carries a VCF column header.
 * validateSampleFiles walks the file list and calls hasValidHeader on each, which skips "##" lines
 * and compares the first "#CHROM" line with eight fixed leading column names. A missing file or a
 * bad header ends validation with IllegalArgumentException, and a read error is logged and then
 * reported as a bad header.
 */
package com.sg2.upload.cli.ade;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VcfSample
        implements Sample {
    private static final Logger logger = LoggerFactory.getLogger(VcfSample.class);
    private String sampleName;
    private String sampleNumber;
    private String tag;
    private List<File> files;

    /**
     * The tag is not set here, so it stays null until setTag is called.
     */
    public VcfSample(final String sampleName, final String sampleNumber, final List<File> files) {
        this.sampleName = sampleName;
        this.sampleNumber = sampleNumber;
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
        // Always returns an empty string, whatever setTag stored.
        return "";
    }

    @Override
    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getSampleNameAndTag() {
        // Uses the stored tag, not getTag: before setTag the result is the name alone, and after
        // setTag("X") the name "S1" gives "S1X".
        return sampleName + Optional.ofNullable(tag).orElse("");
    }

    public SampleType getSampleType() {
        return SampleType.VCF;
    }

    @Override
    public boolean validateSampleFiles() {
        // An empty file list passes and returns true, and the first failing file stops the loop.
        for (final File file : files) {
            final boolean headerValid = hasValidHeader(file);
            if (!headerValid) {
                throw new IllegalArgumentException("Vcf file " + file.getAbsolutePath()
                        + " does not contain expected columns #CHROM\", \"POS\", \"ID\", \"REF\", \"ALT\", \"QUAL\", \"FILTER\", \"INFO");
            }
        }
        return true;
    }

    private boolean hasValidHeader(final File vcfFile) {
        if (!vcfFile.exists()) {
            throw new IllegalArgumentException("Vcf file " + vcfFile + " does not exist");
        }
        try (final BufferedReader br = new BufferedReader(new FileReader(vcfFile.getAbsolutePath()))) {
            String line;
            boolean foundHeader = false;
            // Read through the VCF file
            while ((line = br.readLine()) != null) {
                // Skip comment lines
                if (line.startsWith("##")) {
                    continue;
                }
                // Check for the header line
                if (line.startsWith("#CHROM")) {
                    // Define the expected columns
                    final String[] expectedColumns = new String[] { "#CHROM", "POS", "ID", "REF", "ALT", "QUAL", "FILTER", "INFO" };
                    // Split the header line into columns (assumes tab-delimited header)
                    final String[] columns = line.split("\t");

                    // Validate that the header has at least the expected columns
                    if (columns.length < expectedColumns.length) {
                        return false;
                    }

                    // Check each expected column matches the header row
                    for (int i = 0; i < expectedColumns.length; i++) {
                        // Names must match exactly and in position, case included, so a header
                        // beginning "#chrom" fails.
                        if (!columns[i].equals(expectedColumns[i])) {
                            return false;
                        }
                    }

                    foundHeader = true;
                    break; // Stop after validating the first header line
                }
            }
            return foundHeader; // Return true if the header was found and validated
        }
        catch (IOException e) {
            // After logging, execution falls through to return false, so the caller throws the
            // header error.
            logger.error("error", e);
        }
        return false;
    }

    @Override
    public String toString() {
        return "ParsedVCFFiles{" + "sampleName='" + sampleName + '\'' + ", sampleNumber='" + sampleNumber + '\'' + ", tag='" + tag + '\'' + ", files=" + files + '}';
    }

}
