package com.sg2.upload.cli.account;

/**
 * A user name and password as given on the command line.
 */
public class BasicCredentials {
    public final String userEmail;
    public final String password;

    /**
     * Nothing is validated; either value may be null or empty.
     */
    public BasicCredentials(String userEmail, String password) {
        this.userEmail = userEmail;
        this.password = password;
    }
}
