package com.sg2.upload.cli.createbar;

/**
 * Format of a run-creation JSON: Legacy ({"v":1,...}), ADE ({"protocolName":"ade",...}) or
 * neither.
 */
public enum BarJsonFormat {
    Legacy,
    ADE,
    /**
     * The JSON matched neither of the two forms above.
     */
    Unknown
}
