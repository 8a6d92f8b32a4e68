package com.sg2.upload.cli.fastq;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.zip.GZIPInputStream;

/**
 * Helper class to extract some info from `.fastq.gz` files
 */
public class FastQHelper {

    public static final int GZIP_INPUT_BUFFER_SIZE = 64 * 1024;
    public static final int FASTQ_BLOCK_LINES_COUNT= 4;

    private FastQHelper () {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Returns a last FASTQ Block (set of four lines) from the FASTQ input given gzip file
     *
     * @param fastQGzipFile gzipped fastq text file
     * @return last FASTQ Block (set of four lines)
     * @throws IOException on parsing exception
     */
    public static FastQBlock readLastBlock(File fastQGzipFile) throws IOException {
        // Holds at most FASTQ_BLOCK_LINES_COUNT lines, so memory stays constant however large the
        // decompressed file is.
        Deque<String> lastBlockLines = new ArrayDeque<>();

        // Resources close in reverse order: reader, then gzip stream, then file stream, even when
        // reading throws.
        try (FileInputStream inputFile = new FileInputStream(fastQGzipFile);
             GZIPInputStream inputGzipStream = new GZIPInputStream(inputFile, GZIP_INPUT_BUFFER_SIZE);
             BufferedReader fqReader = new BufferedReader(new InputStreamReader(inputGzipStream))) {

            String currentLine;
            while ((currentLine = fqReader.readLine()) != null) {
                // Drops the oldest line before adding, so after the loop the deque holds only the
                // final four lines.
                if (lastBlockLines.size() >= FASTQ_BLOCK_LINES_COUNT) {
                    lastBlockLines.remove();
                }
                lastBlockLines.add(currentLine);
            }
        }

        // Empty files and files with fewer than four lines fail here. Any file of four or more
        // lines passes, because only the final four lines are kept.
        if (lastBlockLines.size() != FASTQ_BLOCK_LINES_COUNT) {
            throw new IOException("Not valid number of block lines in FastQ file");
        }

        // poll takes lines from the head, so the block fields get the lines in file order.
        return new FastQBlock(lastBlockLines.poll(), lastBlockLines.poll(), lastBlockLines.poll(), lastBlockLines.poll());
    }

    /**
     * Whether 2 fastq files have same pair-end read.
     *
     * @param fastQGzipFile1 first gzipped fastq text file
     * @param fastQGzipFile2 second gzipped fastq text file
     * @return true if and only if both {@param fastQGzipFile1} and {@param fastQGzipFile2}
     * have the same pair-end read, based on their last FASTQ blocks.
     * @throws IOException on parsing exception
     */
    public static boolean isPairEndedDataMatching(String fastQGzipFile1, String fastQGzipFile2) throws IOException {
        // Both files are fully decompressed one after the other. The result is whatever
        // FastQBlock.match returns for the two last blocks.
        return readLastBlock(new File(fastQGzipFile1))
                .match(readLastBlock(new File(fastQGzipFile2)));
    }
}
