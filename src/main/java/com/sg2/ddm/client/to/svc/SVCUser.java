package com.sg2.ddm.client.to.svc;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * The DDM user, with the client of the main account and all the accounts.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SVCUser {
    public long id;
    public String loginUsername;
    public Client client;
    /**
     * Null, not empty, when the reply has no accounts key.
     */
    public List<Account> accounts;
}
