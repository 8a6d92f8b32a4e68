package com.sg2.upload.cli.gen2.upload;

/**
 * A progress report of a transfer: byte position, percent of the file and bitrate in MB/s.
 */
public class Progress {
    /**
     * Public final fields, so a report cannot change once it is built.
     */
    public final long position;
    public final long percent;
    public final double bitrate;

    public Progress(long position, long percent, double bitrate) {
        this.position = position;
        this.percent = percent;
        this.bitrate = bitrate;
    }
}
