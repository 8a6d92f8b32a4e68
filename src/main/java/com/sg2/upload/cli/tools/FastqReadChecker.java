package com.sg2.upload.cli.tools;

import com.sg2.commons.lib.exceptions.SGEx_BadRequest;
import com.sg2.upload.cli.ade.Sample;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks that each sample has paired-end reads for every lane found in its FASTQ file names.
 */
public class FastqReadChecker {

    // Regex to find and extract components from the FASTQ filename
    // Captures: 1=Whole Lane Part, 2=Lane Number, 3=Read Direction (R1/R2)
    private static final Pattern FASTQ_PATTERN = Pattern.compile(".*?(_L(\\d{1,3}))?_(R[12])_001\\.fastq\\.gz$");

    /**
     * Files whose names do not match the pattern are ignored, so a sample with no matching files
     * always passes.
     */
    public static void check(Map<String, Sample> samples) {
        for (Map.Entry<String, Sample> entry : samples.entrySet()) {
            Sample sample = entry.getValue();

            // Key: Lane ID, Value: Set of read directions ("R1", "R2") seen for that lane
            Map<String, Set<String>> laneReads = new HashMap<>();

            for (File f : sample.getFiles()) {
                Matcher m = FASTQ_PATTERN.matcher(f.getName());

                if (m.matches()) {
                    String lane = m.group(1); // e.g., "_L001" or null
                    if(lane!=null) {
                        lane = lane.substring(1); // remove leading '_'
                    }else{
                        // Files without a lane part are grouped together and must still include
                        // both R1 and R2.
                        lane = "NO_LANE";
                    }
                    String read = m.group(3); // e.g., "R1" or "R2"

                    laneReads.computeIfAbsent(lane, k -> new HashSet<>()).add(read);
                }
            }

            // Verify all detected lanes have both R1 and R2
            for (Map.Entry<String, Set<String>> laneEntry : laneReads.entrySet()) {
                Set<String> reads = laneEntry.getValue();
                // Throws on the first incomplete lane; a lane with only R2, or only R1, fails.
                if (!(reads.contains("R1") && reads.contains("R2"))) {

                    throw new SGEx_BadRequest("Sample reads issue", "Sample: " + sample.getSampleName() + " with lane number " + laneEntry.getKey() + " does not have proper R1 and R2 reads. Please check the FASTQ files again.");
                }
            }
        }
    }
}
