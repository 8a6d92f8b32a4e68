/*
 * Logs in with user name and password. The password comes from --password, an environment variable
 * or the first line of a file. AccountManager is pointed at the DDM host from --ddm-host or the
 * sg2-ddm.host setting, then authenticates. Success prints a message and returns 0; an
 * authentication error is reported and returns 1.
 */
package com.sg2.upload.cli.commands;

import com.sg2.upload.cli.account.AccountManager;
import com.sg2.upload.cli.account.BasicCredentials;
import com.sg2.upload.cli.tools.ClientLogger;

import io.micronaut.context.annotation.Value;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.stream.Stream;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;

@CommandLine.Command(name = "login", aliases = "li", description = "Login with your Sophia Genetics credentials")
public class SubCommand_Login extends BaseCommand {
    private static final Logger logger = LoggerFactory.getLogger(SubCommand_Login.class);
    private final ClientLogger console;
    private final AccountManager accountManager;
    @CommandLine.Spec
    CommandLine.Model.CommandSpec spec;
    @CommandLine.ParentCommand
    private Command_Main parent;
    /**
     * interactive with arity 0..1 lets picocli prompt for the value when -u is given without one;
     * -p works the same way.
     */
    @CommandLine.Option(names = {"-u", "--user"}, descriptionKey = "login.user.desc", arity = "0..1", interactive = true)
    private String user;
    @CommandLine.Option(names = {"-pf", "--password:file"}, descriptionKey = "login.password_file.desc")
    private File password_file;
    @CommandLine.Option(names = {"-pe", "--password:env"}, descriptionKey = "login.password_env.desc")
    private String password_env;
    @CommandLine.Option(names = {"-p", "--password"}, descriptionKey = "login.password.desc", arity = "0..1", interactive = true)
    private String password;
    @CommandLine.Option(names = {"-dh", "--ddm-host"}, descriptionKey = "ddm service host", arity = "0..1", interactive = true)
    private String ddmHost;

    @Value("${sg2-ddm.host}")
    private String confDdmHost;

    @Inject
    public SubCommand_Login(ClientLogger console, AccountManager accountManager) {
        super(console);
        this.console = console;
        this.accountManager = accountManager;
    }

    @Override
    public Integer call() {
        // Sources are tried in a fixed order: an explicit --password wins, then --password:env,
        // then --password:file. A missing or blank result raises a ParameterException, which is
        // thrown out of call rather than mapped to an exit code here.
        if (password == null) {
            logger.info("Password is not provided");
            if (password_env != null) {
                // The option holds the variable's name, not the password; an unset variable or one
                // holding only spaces is rejected.
                password = System.getenv(password_env);
                if (password == null || password.trim().equals("")) {
                    throw new CommandLine.ParameterException(spec.commandLine(), "Password environment variable not found");
                }
            } else {
                if (password_file == null) {
                    throw new CommandLine.ParameterException(spec.commandLine(), "Password required");
                } else {
                    try (Stream<String> lines = Files.lines(password_file.toPath(), StandardCharsets.UTF_8)) {
                        // Only the first line is used; an empty file leaves password null and
                        // raises no error here.
                        lines.findFirst().ifPresent(s -> password = s);
                    } catch (IOException e) {
                        throw new CommandLine.ParameterException(spec.commandLine(), "Password file not found");
                    }
                }
            }
        }

        BasicCredentials basicCredentials = new BasicCredentials(user, password);

        // Override with default
        if (ddmHost == null) {
            ddmHost = confDdmHost;
        }
        accountManager.setDdmUrl(ddmHost);

        try {
            accountManager.authenticate(basicCredentials);
            logger.info("Log in success");
            console.info("Log in success");
            return 0;
        } catch (Exception e) {
            console.error("Log in failure. Please check your credentials.");
            handleException(e);
            return 1;
        }
    }
}
