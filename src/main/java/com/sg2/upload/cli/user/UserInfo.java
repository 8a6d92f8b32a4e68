package com.sg2.upload.cli.user;

/**
 * What userInfo prints about the signed-in user.
 */
public class UserInfo {
    public long userId;
    public String loginUsername;
    public long clientId;
    public String baseUrl;
    public String fileServiceHost;
    public String jwt;
    public String sgaSource;
    public boolean usePlatformServices;
}
