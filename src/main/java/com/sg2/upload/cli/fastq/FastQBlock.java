package com.sg2.upload.cli.fastq;

/**
 * One FASTQ record: the "@" header line, the bases, the "+" line and the qualities.
 */
public class FastQBlock {
    private final String header;
    private final String sequence;
    private final String separator;
    private final String quality;

    public FastQBlock(String header, String sequence, String separator, String quality) {
        this.header = header;
        this.sequence = sequence;
        this.separator = separator;
        this.quality = quality;
    }

    /**
     * Whether the two records are the two reads of one pair: same read id, i.e. the header up to
     * the first whitespace, without a trailing "/1" or "/2" (older Illumina naming).
     */
    public boolean match(FastQBlock other) {
        // Both headers must be non-null, or this throws NullPointerException.
        return readId(header).equals(readId(other.header));
    }

    private static String readId(String header) {
        // Trim, keep the text before the first whitespace, then drop a final /1 or /2. For example
        // "@r7/1 1:N:0" and "@r7/2" both give "@r7".
        return header.trim().split("\\s+", 2)[0].replaceFirst("/[12]$", "");
    }

    @Override
    public String toString() {
        // No trailing newline; callers writing several records add it.
        return header + "\n" + sequence + "\n" + separator + "\n" + quality;
    }
}
