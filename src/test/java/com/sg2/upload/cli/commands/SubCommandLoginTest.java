/*
 * Runs SubCommand_Login through picocli with an AccountManager subclass that records the
 * credentials it receives instead of signing in. The tests check the password precedence (option,
 * then environment variable, then file) and the error for each missing source.
 */
package com.sg2.upload.cli.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sg2.upload.cli.account.AccountManager;
import com.sg2.upload.cli.account.BasicCredentials;
import com.sg2.upload.cli.tools.ClientLogger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import picocli.CommandLine;

class SubCommandLoginTest {
    @TempDir
    Path dir;

    /**
     * Its authenticate override stores the credentials and skips the base behaviour, so the
     * command can run without any server.
     */
    static class RecordingAccountManager extends AccountManager {
        BasicCredentials seen;

        RecordingAccountManager() {
            super(null);
        }

        @Override
        public void authenticate(BasicCredentials basicCredentials) {
            seen = basicCredentials;
        }
    }

    private RecordingAccountManager accounts;
    /**
     * One writer collects the error output of every call in a test, while accounts is replaced on
     * each call, so seen reflects only the latest call.
     */
    private final StringWriter err = new StringWriter();

    private int login(String... args) {
        accounts = new RecordingAccountManager();
        CommandLine cmd = new CommandLine(new SubCommand_Login(new ClientLogger(), accounts));
        // The command's error output goes to the collecting writer, so its messages can be
        // checked.
        cmd.setErr(new PrintWriter(err));
        // Returns picocli's exit code, where 0 means the command succeeded.
        return cmd.execute(args);
    }

    @Test
    void thePasswordComesFromTheOptionThenTheVariableThenTheFile() throws Exception {
        // The file has two lines, and only the first, "from-file", is expected as the password.
        Path file = Files.writeString(dir.resolve("pw"), "from-file\nsecond line\n");

        // PATH is used as the variable name so the environment holds a value to compare against;
        // with all three sources given, the option wins.
        assertEquals(0, login("-u", "u", "-p", "direct", "-pe", "PATH", "-pf", file.toString()));
        assertEquals("direct", accounts.seen.password);
        assertEquals(0, login("-u", "u", "-pe", "PATH", "-pf", file.toString()));
        assertEquals(System.getenv("PATH"), accounts.seen.password);
        assertEquals(0, login("-u", "u", "-pf", file.toString()));
        assertEquals("from-file", accounts.seen.password);
    }

    @Test
    void aMissingPasswordSourceIsRefused() {
        // The three calls lack a set variable, any source and a present file. assertNull checks
        // only the last call's recorder, because each call makes a new one.
        assertTrue(login("-u", "u", "-pe", "SG_CLI_TEST_UNSET_VARIABLE") != 0);
        assertTrue(login("-u", "u") != 0);
        assertTrue(login("-u", "u", "-pf", dir.resolve("absent").toString()) != 0);
        assertNull(accounts.seen);
        // The messages from all three failed calls have accumulated in err, so all three reasons
        // can be checked together.
        String messages = err.toString();
        assertTrue(messages.contains("Password environment variable not found"), messages);
        assertTrue(messages.contains("Password required"), messages);
        assertTrue(messages.contains("Password file not found"), messages);
    }
}
