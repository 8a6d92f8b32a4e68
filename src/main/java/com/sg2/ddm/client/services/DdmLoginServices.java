package com.sg2.ddm.client.services;

import com.sg2.ddm.client.to.DdmAuth;

/**
 * Signs in to DDM with a password and a grid card token.
 */
public interface DdmLoginServices {
    /**
     * @param coords the grid card cells the token was read from
     * @param grid   the values of those cells, in order
     */
    DdmAuth login(String user, String password, char[] coords, String grid, String ddmUrl);

    /**
     * A token for the given service on one client of the signed-in user.
     */
    String getToken(long clientId, String cookie, String macAddress, String service, String ddmHost);
}
