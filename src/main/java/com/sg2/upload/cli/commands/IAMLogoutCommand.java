/*
 * Logs out of IAM: it builds a client from the IAMOptions mixin, and when that client reports a
 * login it performs the device logout and then clears the local account through AccountManager.
 * Both outcomes return 0; any exception gives 1.
 */
package com.sg2.upload.cli.commands;

import com.sg2.ddm.iam.sdk.IAMClient;
import com.sg2.ddm.iam.sdk.IAMOptions;
import com.sg2.upload.cli.account.AccountManager;
import com.sg2.upload.cli.tools.Console;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;

@CommandLine.Command(name="logout-iam")
public class IAMLogoutCommand extends BaseCommand {
    private static final Logger logger = LoggerFactory.getLogger(IAMLogoutCommand.class);

    private final AccountManager accountManager;

    @CommandLine.Mixin IAMOptions iamOptions;

    @Inject
    public IAMLogoutCommand(AccountManager accountManager, Console console) {
        super(console);
        this.accountManager = accountManager;
    }

    @Override
    public Integer call() {
        // try-with-resources closes the IAM client whether the block returns normally or throws.
        try (IAMClient iam = iamOptions.getIAMClient()){
            if (iam.isLoggedIn()) {
                iam.deviceLogout();
                accountManager.logout();
                System.err.println("You have logged out");
            } else {
                System.err.println("You are not logged in");
            }
            return 0;
        } catch (Exception e) {
            System.err.println("Error while logging out: " + e.getMessage());
            logger.error("Error while logging out", e);
            return 1;
        }
    }
}
