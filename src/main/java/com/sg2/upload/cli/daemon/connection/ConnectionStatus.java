/*
 * Outcome of a health check; only OK counts as reachable.
 */
package com.sg2.upload.cli.daemon.connection;

public enum ConnectionStatus {
    OK, NOT_OK, UNKNOWN
}
