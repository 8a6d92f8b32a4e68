package com.sg2.upload.cli.gen2.upload;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Percent of a file sent. Each new percent is logged and, when asked, written over the current
 * terminal line (the bulk upload erases that line before its own messages).
 */
public class FileUploadProgress {
    private static final Logger logger = LoggerFactory.getLogger(FileUploadProgress.class);

    private final String fileName;
    private final Long fileId;
    private final long fileSize;
    private final boolean logToConsole;
    private long lastPercent = -1;

    public FileUploadProgress(String fileName, Long fileId, long fileSize, boolean logToConsole) {
        this.fileName = fileName;
        this.fileId = fileId;
        this.fileSize = fileSize;
        this.logToConsole = logToConsole;
    }

    public void update(long position) {
        // Integer division rounds down, so 999 of 1000 bytes shows 99%. An empty file reads 100%
        // at once, with no division by zero.
        long percent = fileSize == 0 ? 100 : position * 100 / fileSize;
        // Calls within the same percent print nothing.
        if (percent == lastPercent) {
            return;
        }
        lastPercent = percent;
        String message = "Uploading " + fileName + " (ID " + fileId + "): " + percent + "%";
        logger.debug(message);
        if (logToConsole) {
            // Locks System.out so that concurrent uploads do not interleave partial lines.
            synchronized (System.out) {
                // \r returns to the start of the line and ESC[K clears it, so each update
                // overwrites the last one.
                System.out.print("\r\033[K" + message);
                System.out.flush();
            }
        }
    }
}
