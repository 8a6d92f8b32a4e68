package com.sg2.ddm.client.services;

import com.sg2.ddm.client.to.JwtCookieTO;

/**
 * Calls to SGA.
 */
public interface DdmSgaServices {
    /**
     * Exchanges an SGP login token for the SGP password of the client.
     */
    JwtCookieTO token_sgp(String sgaHost, String sgpLoginToken, String service, String jwt, String macAddress);
}
