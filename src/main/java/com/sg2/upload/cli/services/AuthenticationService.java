/*
 * Declares the grid card sign-in and the DDM session and SGP information lookups that go with it.
 * Each call takes the DDM address as an argument.
 */
package com.sg2.upload.cli.services;

import com.sg2.ddm.client.to.DdmSgpInfoTO;
import com.sg2.upload.cli.to.LocalClientData;

import java.util.Map;

/**
 * Grid card sign-in to DDM and the session data that comes with it.
 */
public interface AuthenticationService {
    void loginMainAccount(String user, String password, String grid, char[] coords, String ddmUrl);

    /**
     * Unlike loginMainAccount, this returns the client data produced by the sign-in.
     */
    LocalClientData loginAndConnect(String username, String password, String gridToken, char[] coords, long salesforceId, String ddmHost);

    Map<String, String> getSession(long userId, String macAddress, String jwt, String service, String ddmUrl);

    Map<String, String> getSession(long userId, long salesforceId, String macAddress, String jwt, String service, String ddmUrl);

    DdmSgpInfoTO get_client_sgp_info(long clientId, String jwt, String service, String macaddress, String ddmHost);
}
