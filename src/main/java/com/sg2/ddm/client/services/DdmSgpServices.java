package com.sg2.ddm.client.services;

/**
 * Calls to SGP.
 */
public interface DdmSgpServices {
    String get_login_token(String sgpHost);

    String authenticate(String sgpHost, String sgpUsername, String password);

    /**
     * Signs in to SGP through SGA and returns the SGP session id.
     */
    String obtainSGPSessionId(String macAddress, String sgaUrl, String sgpUrl, String sgpUsername, String serviceSga, String sgaJwt);
}
