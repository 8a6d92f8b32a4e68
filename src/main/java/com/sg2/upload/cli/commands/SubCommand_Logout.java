/*
 * Runs the logout subcommand: it asks the account manager to clear the stored session and prints a
 * confirmation, returning exit code 0 on success.
 */
package com.sg2.upload.cli.commands;

import com.sg2.upload.cli.account.AccountManager;
import com.sg2.upload.cli.tools.ClientLogger;

import javax.inject.Inject;

import picocli.CommandLine;

/**
 * Clears the session stored by login.
 */
@CommandLine.Command(name = "logout", aliases = "lo", description = "Logout")
public class SubCommand_Logout extends BaseCommand {
    private final ClientLogger console;
    private final AccountManager accountManager;

    @Inject
    public SubCommand_Logout(ClientLogger console, AccountManager accountManager) {
        super(console);
        this.console = console;
        this.accountManager = accountManager;
    }

    @Override
    public Integer call() {
        try {
            accountManager.logout();
            console.info("Log out success");
            return 0;
        } catch (Exception e) {
            handleException(e);
            return 1;
        }
    }
}
