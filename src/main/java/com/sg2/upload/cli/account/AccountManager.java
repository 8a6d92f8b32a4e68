/*
 * Holds the signed-in client account for the CLI and the ways to establish it: a grid-token login
 * for the main account, switching to another client either through an existing IAM session or a
 * full login, and reading or clearing locally stored client data. The current account is cached in
 * userClientAccount and rebuilt from ClientLocalDataServices whenever it is null, and logout
 * clears both. Credentials the caller leaves empty are read interactively, using the system
 * console when there is one and a Scanner on standard input otherwise. Upload data is serialized
 * to JSON with the shared mapper and stored locally by id.
 */
package com.sg2.upload.cli.account;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sg2.commons.lib.exceptions.SGEx_IAMLoginIssue;
import com.sg2.ddm.iam.sdk.IAMOptions;
import com.sg2.upload.api.lib.to.UploadBarTo;
import com.sg2.upload.cli.gen2.domain.BatchAnalysisWithSamples;
import com.sg2.upload.cli.services.AuthenticationService;
import com.sg2.upload.cli.services.ClientLocalDataServices;
import com.sg2.upload.cli.to.LocalClientData;
import com.sg2.upload.cli.to.UserCredentials;
import com.sg2.upload.cli.tools.Console;
import com.sg2.upload.cli.tools.GridTokenGenerator;

import io.micronaut.context.annotation.Property;
import io.micronaut.context.annotation.Value;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.Scanner;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class AccountManager {

    private static final Logger logger = LoggerFactory.getLogger(AccountManager.class);
    /**
     * FAIL_ON_UNKNOWN_PROPERTIES only affects reading, and in this class the mapper is only used
     * to write JSON.
     */
    private static final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final ClientLocalDataServices clientLocalDataServices;
    @Property(name = "micronaut.application.env")
    public String environment;
    /**
     * Null means the account must be rebuilt from local data on the next currentAccount call.
     */
    private UserClientAccount userClientAccount = null;
    @Value("${sg2-ddm.host}")
    private String ddmHost;

    @Inject
    private AuthenticationService authenticationService;
    @Inject
    private Console console;

    @Inject
    private IAMOptions iamOptions;

    @Inject
    public AccountManager(ClientLocalDataServices clientLocalDataServices) {
        this.clientLocalDataServices = clientLocalDataServices;
    }

    /**
     * Only an empty username or password is prompted for, and a null one would throw on isEmpty.
     * The grid token is always asked, for coordinates freshly generated from the environment, and
     * those same coordinates are returned alongside the answer.
     */
    private static UserCredentials getUserCredentials(String environment, Console console, String username, String password) {
        java.io.Console sysConsole = System.console();
        // Created even when a system console exists, because readClientInput falls back to it only
        // when sysConsole is null, as happens when there is no interactive console.
        Scanner scanner = new Scanner(System.in);

        if (username.isEmpty())
            username = readClientInput("Please enter your username: ", false, sysConsole, scanner, console);

        if (password.isEmpty())
            password = readClientInput("Please enter your password: ", true, sysConsole, scanner, console);

        char[] coords = GridTokenGenerator.generate(environment);
        String grid = readClientInput("Please enter token for coordinates " + Arrays.toString(coords) + ": ", false, sysConsole, scanner, console);
        return new UserCredentials(username, password, coords, grid);
    }

    private static String readClientInput(String prompt, boolean isPassword, java.io.Console sysConsole, Scanner scanner, Console console) {
        String input;
        console.info(prompt, true);
        if (sysConsole != null) {
            if (isPassword) {
                // Reads the password without echoing it to the terminal.
                char[] consoleIn = sysConsole.readPassword();
                input = String.valueOf(consoleIn);
            } else {
                input = sysConsole.readLine();
            }
        } else {
            logger.warn("Unable to read input using the console, use the scanner instead");
            input = scanner.nextLine();
        }
        return input;
    }

    private static boolean iamActivated(String userEmail) {
        return false;
    }

    /**
     * Prompts for the grid token on standard input with a new Scanner, whether or not a system
     * console exists, then logs into the main account against ddmHost with the given email and
     * password.
     */
    public void authenticate(BasicCredentials basicCredentials) {
        if (!iamActivated(basicCredentials.userEmail)) {


            char[] coords = GridTokenGenerator.generate(environment);
            console.info("Provide token for coordinate " + Arrays.toString(coords) + ": ", true);

            Scanner in = new Scanner(System.in);
            String grid = in.nextLine();


            authenticationService.loginMainAccount(basicCredentials.userEmail, basicCredentials.password, grid, coords, ddmHost);


        }
    }

    private void handleIAMLoginException(Exception e) {
        logger.error("IAM Login failed", e);
        throw new SGEx_IAMLoginIssue("IAM Login failed", e.getMessage());
    }

    /**
     * handleIAMLoginException always throws, so any failure surfaces as SGEx_IAMLoginIssue, and
     * the final return false only satisfies the compiler.
     */
    private boolean isIAMLoggedIn() {
        try {
            return iamOptions.getIAMClient().isLoggedIn();
        } catch (Exception e) {
            handleIAMLoginException(e);
        }
        return false;
    }

    /**
     * With an IAM session, switching only reselects the locally stored data for salesforceId.
     * Otherwise a full interactive login and connect to that id replaces the cached account, and
     * this method itself does not call clientLocalDataServices.set.
     */
    public void switchAccount(long salesforceId, BasicCredentials basicCredentials) {

        if (isIAMLoggedIn()) {
            this.currentAccount(Optional.of(salesforceId));
        } else {
            UserCredentials userCredentials = getUserCredentials(environment, console, basicCredentials.userEmail, basicCredentials.password);
            LocalClientData localClientData = authenticationService.loginAndConnect(userCredentials.getUsername(), userCredentials.getPassword(), userCredentials.getGrid(), userCredentials.getCoords(), salesforceId, ddmHost);
            userClientAccount = new UserClientAccount(localClientData);
        }


    }


    public void logout() {
        clientLocalDataServices.reset();
        userClientAccount = null;
    }

    /**
     * Overrides the configured host for later authenticate and switchAccount calls.
     */
    public void setDdmUrl(String ddmUrl) {
        this.ddmHost = ddmUrl;
    }

    public UserClientAccount currentAccount() {
        if (userClientAccount == null) {
            LocalClientData localClientData = clientLocalDataServices.get();
            userClientAccount = new UserClientAccount(localClientData);
        }
        return userClientAccount;
    }

    /**
     * Loads data for clientId when nothing is cached, and replaces a cached account whose
     * client_id differs. For example, if the cache holds client 7 and clientId is 9, data for 9 is
     * loaded and cached. With an empty Optional the cache is kept as it is. In every case the
     * chosen data is written back through set together with clientId.
     */
    public UserClientAccount currentAccount(Optional<Long> clientId) {
        if (userClientAccount == null) {
            LocalClientData localClientData = clientLocalDataServices.get(clientId);
            userClientAccount = new UserClientAccount(localClientData);
        }
        LocalClientData localClientData = userClientAccount.clientData;
        if (clientId.isPresent() && !Objects.equals(localClientData.client_id, clientId.get())) {
            localClientData = clientLocalDataServices.get(clientId);
            userClientAccount = new UserClientAccount(localClientData);
        }
        clientLocalDataServices.set(localClientData, clientId);
        return userClientAccount;
    }

    /**
     * Serialized to JSON and stored under the upload bar's id.
     */
    public void storeUploadBarDataLocally(UploadBarTo uploadBar) throws JsonProcessingException {
        clientLocalDataServices.add_upload_data(uploadBar.id, mapper.writeValueAsString(uploadBar));
    }

    /**
     * Keyed by the batch analysis id, while the stored JSON holds the whole object with its
     * samples.
     */
    public void storeUploadBarDataLocally(BatchAnalysisWithSamples batchAnalysisWithSamples) throws JsonProcessingException {
        clientLocalDataServices.add_upload_data(batchAnalysisWithSamples.getBatchAnalysis().id, mapper.writeValueAsString(batchAnalysisWithSamples));
    }





}
