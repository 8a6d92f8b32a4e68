package com.sg2.upload.cli;

import com.sg2.commons.lib.exceptions.SGEx;
import com.sg2.upload.cli.tools.ClientLogger;

import io.micronaut.configuration.picocli.PicocliRunner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a picocli command through {@link PicocliRunner} and handles failures in a common way:
 * the stack trace is logged and a short message is printed on the client console.
 */
public final class PicocliRunner2 {
    private static final Logger logger = LoggerFactory.getLogger(PicocliRunner2.class);

    private static final String VERBOSE_OPTION = "--verbose";
    private static ClientLogger console;

    /**
     * @param cls            The command class
     * @param args           The arguments
     * @param <R>            The command type
     * @return The exit code
     */
    public static <R extends Runnable> int run(Class<R> cls, String... args) throws Exception {
        try {
            // The console is created before execution so handleException can always print to it,
            // even when the command itself fails.
            console = new ClientLogger();
            return PicocliRunner.execute(cls, args);
        } catch (Exception e) {
            handleException(e);
            // Any exception becomes exit code 1, which makes main call System.exit.
            return 1;
        }
    }

    private static void handleException(Exception e) {
        logger.error("Exception stacktrace", e);
        console.error(extractMessage(e));
    }

    /**
     * Uses the SGEx title and description when the direct cause is an SGEx, otherwise the
     * exception's own message, which may be null.
     */
    private static String extractMessage(Exception e){
        String message;
        if(e.getCause() instanceof SGEx) {
            SGEx c = (SGEx) e.getCause();
            if (c instanceof SGEx)
                message = c.title + "\n" + c.description;
            else
                message = e.getMessage();
        }
        else {
            message = e.getMessage();
        }
        return message;
    }

    private PicocliRunner2() {
    }
}
