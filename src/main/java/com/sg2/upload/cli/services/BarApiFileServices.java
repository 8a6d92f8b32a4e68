package com.sg2.upload.cli.services;

/**
 * The files of the core path: listings (a JSON array of FileMeta, or one "id;name;patient" line
 * per file when flat), and what a download needs.
 */
public interface BarApiFileServices {
    /**
     * In flat form an empty listing is an empty string, not an empty array.
     */
    String getFromBar(Long clientId, String runId, boolean flat);

    String getFromAnalysis(Long clientId, long analysisId, boolean flat);

    /**
     * Files created since the date, in milliseconds, whose names end with the extension ("" for
     * all).
     */
    String getFromDate(Long clientId, long dateMs, boolean flat, String extension);

    /**
     * The file's AES key, as hex.
     */
    String getFileHexKey(Long clientId, long fileId);

    /**
     * A blob URL with a read-only SAS.
     */
    String getFileDownloadUrl(Long clientId, long fileId);
}
