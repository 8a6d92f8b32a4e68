/*
 * Runs the SSO login by passing the --force, --headless and --client-id options to
 * IamAuthenticationService.loginWithIam, turning any exception into a logged warning, a message on
 * standard error and exit code 1.
 */
package com.sg2.upload.cli.commands;

import com.sg2.upload.cli.services.IamAuthenticationService;
import com.sg2.upload.cli.tools.Console;

import java.util.Optional;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;

@CommandLine.Command(name = "login-iam", aliases = "sso",
        description = "Login with your Sophia SSO credentials")
public class IAMLoginCommand extends BaseCommand {

    private static final Logger LOG = LoggerFactory.getLogger(IAMLoginCommand.class);
    private final IamAuthenticationService iamAuthenticationService;

    @CommandLine.Option(names = "--headless", description = "Headless login.") boolean headless;
    @CommandLine.Option(names = {"--force", "-f"}, description = "Force a re-login.") boolean forced;
    @CommandLine.Option(names = "--client-id", description = "Client id.") long clientId;

    @Inject
    public IAMLoginCommand(IamAuthenticationService iamAuthenticationService, Console console) {
        super(console);
        this.iamAuthenticationService = iamAuthenticationService;
    }

    @Override
    public Integer call() {
        try {
            // 0 stands for no client id: both the primitive's default of 0 and an explicit
            // --client-id 0 become an empty Optional, while --client-id 42 becomes
            // Optional.of(42).
            Optional<Long> clientIdOptional = clientId == 0L ? Optional.empty() : Optional.of(clientId);
            iamAuthenticationService.loginWithIam(forced, headless, clientIdOptional);
        } catch(Exception e) {
            LOG.warn("Could not login", e);
            System.err.println("Could not login" + e);
            return 1;
        }
        return 0;
    }
}
