package com.sg2.upload.cli.account;

import com.sg2.upload.cli.to.LocalClientData;

/**
 * The client account the program currently works for.
 */
public class UserClientAccount {
    /**
     * Fixed at construction; switching to another client means building a new UserClientAccount.
     */
    public final LocalClientData clientData;

    public UserClientAccount(LocalClientData clientData) {
        this.clientData = clientData;
    }
}
