/*
 * Holds the session's token and the settings that come with it as a plain value with no setters,
 * so a changed token needs a new instance. createTokenInfo fills every field, while new
 * TokenInfo() leaves the objects null and readonly false. The getters return the fields as stored.
 */
package com.sg2.upload.cli.gen2.security;

/**
 * The token of the current session and what comes with it: client, user, SGA/SGP addresses and
 * the admin token.
 */
public class TokenInfo {
    private String token;
    private Long clientId;
    private Long userId;
    private String tokenSgaTarget;
    private String url_sga;
    private String source_sga;
    private String url_sgp;
    private String username_sgp;
    private String bar_api_base_url;
    private String ddmHost;
    private boolean readonly;
    private String tokenAdmin;

    /**
     * Stores each argument as given, with no checks, so null values come straight back from the
     * getters.
     */
    public static TokenInfo createTokenInfo(String token, Long clientId, Long userId, String tokenSgaTarget, String url_sga, String source_sga,
                                            String url_sgp, String username_sgp, String bar_api_base_url, String ddmHost, boolean readonly, String tokenAdmin) {
        TokenInfo info = new TokenInfo();
        info.token = token;
        info.clientId = clientId;
        info.userId = userId;
        info.tokenSgaTarget = tokenSgaTarget;
        info.url_sga = url_sga;
        info.source_sga = source_sga;
        info.url_sgp = url_sgp;
        info.username_sgp = username_sgp;
        info.bar_api_base_url = bar_api_base_url;
        info.ddmHost = ddmHost;
        info.readonly = readonly;
        info.tokenAdmin = tokenAdmin;
        return info;
    }

    public String getToken() {
        return token;
    }

    /**
     * The whole Authorization header value.
     */
    public String getBearerToken() {
        // String concatenation turns a null token into the text "Bearer null".
        return "Bearer " + token;
    }

    public Long getClientId() {
        return clientId;
    }

    public Long getUserId() {
        return userId;
    }

    public String getTokenSgaTarget() {
        return tokenSgaTarget;
    }

    public String getUrl_sga() {
        return url_sga;
    }

    public String getSource_sga() {
        return source_sga;
    }

    public String getUrl_sgp() {
        return url_sgp;
    }

    /**
     * A primitive, so it is false unless createTokenInfo was given true.
     */
    public boolean isReadonly() {
        return readonly;
    }

    public String getTokenAdmin() {
        return tokenAdmin;
    }
}
