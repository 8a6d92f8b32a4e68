package com.sg2.upload.cli.gen2.upload;

/**
 * Transfer speed from successive file positions. The first measure is the starting offset; each
 * later one gives the rate since the one before (last) and since the first (mean).
 */
public class Bitrate {
    /**
     * A binary megabyte: 1 MB = 1,048,576 bytes.
     */
    private static final double BYTES_PER_MB = 1024 * 1024;

    private long firstPosition;
    private long firstNanos;
    private long previousPosition;
    private long previousNanos;
    private long lastPosition;
    private long lastNanos;
    private boolean started;

    private Bitrate() {
    }

    public static Bitrate newBitrate() {
        return new Bitrate();
    }

    public synchronized void measure(long position) {
        long now = System.nanoTime();
        // The first call sets the start, previous and last points to the same place and time, so
        // both rates read 0 until a second measure.
        if (!started) {
            started = true;
            firstPosition = position;
            firstNanos = now;
            lastPosition = position;
            lastNanos = now;
        }
        previousPosition = lastPosition;
        previousNanos = lastNanos;
        lastPosition = position;
        lastNanos = now;
    }

    public synchronized double lastBitrateMBPerSecond() {
        return rate(lastPosition - previousPosition, lastNanos - previousNanos);
    }

    public synchronized double meanBitrateMBPerSecond() {
        return rate(lastPosition - firstPosition, lastNanos - firstNanos);
    }

    private static double rate(long bytes, long nanos) {
        // Zero elapsed time gives 0, not Infinity or NaN. Example: 10,485,760 bytes over 2 s gives
        // 5.0.
        return nanos <= 0 ? 0 : bytes / BYTES_PER_MB / (nanos / 1e9);
    }
}
