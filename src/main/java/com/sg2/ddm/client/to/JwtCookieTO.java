package com.sg2.ddm.client.to;

/**
 * The SGP password handed out by SGA for a login token, with the SGA session cookie.
 */
public class JwtCookieTO {
    public final String jwt;
    public final String sessionCookie;

    /**
     * Nothing is checked; either value may be null and is stored as given.
     */
    public JwtCookieTO(String jwt, String sessionCookie) {
        this.jwt = jwt;
        this.sessionCookie = sessionCookie;
    }
}
