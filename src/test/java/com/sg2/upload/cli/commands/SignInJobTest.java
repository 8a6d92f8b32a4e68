/*
 * End-to-end sign-in tests: the real program runs against a StandIn server held by StandInFixture,
 * with password and grid-card login, IAM device login, userInfo and both logouts. program.run can
 * take a callback that sees the program's output and returns what to type, or null. gridAnswer and
 * openLoginPage build such callbacks, and signedIn is a public helper for other tests that need a
 * logged-in program. One fixture and its seeded user are shared by every test in the class.
 */
package com.sg2.upload.cli.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sg2.standin.State;
import com.sg2.upload.cli.ProgramRun;
import com.sg2.upload.cli.StandInFixture;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Sign-in and sign-out as a user does it, against the stand-in.
 */
class SignInJobTest {
    /**
     * Created once before all tests and closed after them, so every test talks to the same server
     * state.
     */
    static StandInFixture fixture;

    @BeforeAll
    static void start() throws Exception {
        fixture = new StandInFixture();
    }

    @AfterAll
    static void stop() {
        fixture.close();
    }

    /**
     * Types the seeded user's grid card values for the cells the program asks, or a wrong token.
     */
    public static Function<String, String> gridAnswer(State state, boolean right) {
        // A one-element array lets the lambda flip the flag; only the first matching prompt is
        // answered, and any other output gets null.
        boolean[] answered = {false};
        return out -> {
            Matcher m = Pattern.compile("Provide token for coordinate \\[([^\\]]*)\\]").matcher(out);
            if (answered[0] || !m.find()) {
                return null;
            }
            answered[0] = true;
            // The bracket text loses its ", " separators, so a capture "x, y" becomes "xy" before
            // it is looked up on the seeded user's grid card.
            String coords = m.group(1).replace(", ", "");
            // A wrong answer is the fixed text "XXXXXX", which the login test expects to be
            // refused.
            return right ? state.seededUser().grid(coords) : "XXXXXX";
        };
    }

    /**
     * Opens the device-login page the program prints, as the user's browser would.
     */
    public static Function<String, String> openLoginPage() {
        // The printed URL is fetched only once. The response body is ignored and the callback
        // always returns null, so nothing is typed; a failed request is rethrown unchecked because
        // a Function cannot throw checked exceptions.
        boolean[] opened = {false};
        return out -> {
            // The greedy \S+ gives back the trailing comma, so the captured URL ends just before
            // the comma that follows it.
            Matcher m = Pattern.compile("Please open a browser to (\\S+),").matcher(out);
            if (!opened[0] && m.find()) {
                opened[0] = true;
                try {
                    HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(m.group(1))).build(), HttpResponse.BodyHandlers.ofString());
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            return null;
        };
    }

    /**
     * Logs the seeded user in with the right grid answer and fails fast on a non-zero exit. The
     * same ProgramRun is returned, so later runs share its home directory and stored session.
     */
    public static ProgramRun signedIn(StandInFixture fixture) throws Exception {
        ProgramRun program = fixture.program();
        State.User user = fixture.standIn.state().seededUser();
        ProgramRun.Result login = program.run(gridAnswer(fixture.standIn.state(), true), "login", "-u", user.loginUsername, "-p", user.password);
        assertEquals(0, login.exitCode, login.toString());
        return program;
    }

    @Test
    void loginThenUserInfoThenLogout() throws Exception {
        ProgramRun program = signedIn(fixture);
        // The client log in the program's home must not contain any token the server issued for
        // the session.
        String log = Files.readString(program.home.resolve(".sg-upload-client").resolve("sg-cli.log"));
        fixture.standIn.state().ddmTokens.keySet().forEach(token -> assertFalse(log.contains(token), "the stored session's token is logged"));

        ProgramRun.Result info = program.run("userInfo");
        assertEquals(0, info.exitCode, info.toString());
        // The exact JSON spacing of userInfo output is part of what is checked.
        assertTrue(info.out.contains("\"loginUsername\" : \"alice@lab.example\""), info.toString());
        assertTrue(info.out.contains("\"usePlatformServices\" : false"), info.toString());

        ProgramRun.Result logout = program.run("logout");
        assertEquals(0, logout.exitCode, logout.toString());
        // After logout, userInfo must exit with 1 and the not-logged-in message, which shows the
        // session was removed.
        ProgramRun.Result refused = program.run("userInfo");
        assertEquals(1, refused.exitCode, refused.toString());
        assertTrue(refused.err.contains("You are not logged in"), refused.toString());
    }

    @Test
    void loginRefusesAWrongGridTokenOrPassword() throws Exception {
        State.User user = fixture.standIn.state().seededUser();
        // A fresh program from the fixture, so no session from another test is present.
        ProgramRun program = fixture.program();
        ProgramRun.Result wrongGrid = program.run(gridAnswer(fixture.standIn.state(), false), "login", "-u", user.loginUsername, "-p", user.password);
        assertEquals(1, wrongGrid.exitCode, wrongGrid.toString());
        assertTrue(wrongGrid.err.contains("Log in failure"), wrongGrid.toString());

        ProgramRun.Result wrongPassword = program.run(gridAnswer(fixture.standIn.state(), true), "login", "-u", user.loginUsername, "-p", "nope");
        assertEquals(1, wrongPassword.exitCode, wrongPassword.toString());

        // With no password source and no callback, the command must fail and say a password is
        // required.
        ProgramRun.Result noPassword = program.run("login", "-u", user.loginUsername);
        assertTrue(noPassword.err.contains("Password required"), noPassword.toString());
        assertFalse(noPassword.exitCode == 0);
    }

    @Test
    void loginIamThenUserInfoThenLogoutIam() throws Exception {
        ProgramRun program = fixture.program();
        // In headless mode the callback opens the printed device-login URL, which completes the
        // IAM login on the server side.
        ProgramRun.Result login = program.run(openLoginPage(), "login-iam", "--headless");
        assertEquals(0, login.exitCode, login.toString());
        assertTrue(login.out.contains("You're logged to IAM with client id: 501"), login.toString());

        // A second IAM login in the same home finds the stored session and reports it instead of
        // starting again.
        ProgramRun.Result again = program.run("login-iam", "--headless");
        assertTrue(again.out.contains("Already logged in with IAM"), again.toString());

        ProgramRun.Result info = program.run("userInfo");
        assertEquals(0, info.exitCode, info.toString());
        assertTrue(info.out.contains("\"clientId\" : 501"), info.toString());

        ProgramRun.Result logout = program.run("logout-iam");
        assertEquals(0, logout.exitCode, logout.toString());
        assertTrue(logout.err.contains("You have logged out"), logout.toString());
        // A second logout-iam finds no session and says so on the error stream.
        ProgramRun.Result notIn = program.run("logout-iam");
        assertTrue(notIn.err.contains("You are not logged in"), notIn.toString());
    }
}
