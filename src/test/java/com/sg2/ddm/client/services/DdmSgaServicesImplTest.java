/*
 * Checks that when the SGA cannot be reached, the failure raised after the last attempt carries
 * the login token in no message of its cause chain.
 */
package com.sg2.ddm.client.services;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sg2.commons.lib.exceptions.SGEx_MaxRetryLimitReached;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

class DdmSgaServicesImplTest {
    @Test
    void anUnreachableSgaIsReportedWithoutTheLoginToken() throws Exception {
        int port;
        // Binding port 0 picks a free port; closing it at once leaves nothing listening there, so
        // the connection is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        DdmSgaServicesImpl sga = new DdmSgaServicesImpl();
        sga.maxAttempts = 1;
        Exception e = assertThrows(SGEx_MaxRetryLimitReached.class,
                () -> sga.token_sgp("http://localhost:" + port + "/sga", "LOGIN-TOKEN-1", "DDM_SGA_FR", "jwt", "mac"));
        // String.valueOf turns a null message into "null", so causes without a message pass.
        for (Throwable t = e; t != null; t = t.getCause()) {
            assertFalse(String.valueOf(t.getMessage()).contains("LOGIN-TOKEN-1"), t.toString());
        }
    }
}
