package com.sg2.upload.cli.daemon.connection;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * The health of the services an upload needs.
 */
public class ConnectionReports {
    public ConnectionReport uploadApiReport;
    public ConnectionReport barApiReport;
    public ConnectionReport azureReport;

    /**
     * True when the Upload API or the BAR API did not answer; the blob store alone does not stop
     * an upload.
     */
    @JsonIgnore
    public boolean apisNotReachable() {
        // Both reports must be set, or this throws NullPointerException. azureReport is never read
        // here.
        return !uploadApiReport.isReachable() || !barApiReport.isReachable();
    }
}
