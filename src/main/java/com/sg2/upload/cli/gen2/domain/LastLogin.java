package com.sg2.upload.cli.gen2.domain;

/**
 * The client of the last IAM sign-in.
 */
public class LastLogin {
    /**
     * Stays null until setClientId is called.
     */
    private String clientId;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }
}
