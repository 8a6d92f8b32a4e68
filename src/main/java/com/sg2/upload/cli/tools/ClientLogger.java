/*
 * Prints messages to standard output or error and reads typed lines from standard input, keeping a
 * progress line written by infoReuseLine in place until the next message ends it. The lineOpen
 * flag ties the methods together: infoReuseLine sets it, and every other print first calls
 * closeLine, which adds the missing newline and clears the flag. The printing methods synchronize
 * on this instance, so the flag and the output change together.
 */
package com.sg2.upload.cli.tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;

import javax.inject.Singleton;

import org.slf4j.helpers.MessageFormatter;

/**
 * The console of the program: writes straight to standard output and error, not through the
 * logging system, whose console appender is off unless -v is given.
 */
@Singleton
public class ClientLogger implements Console {
    /**
     * One buffered reader serves the whole program, since a second reader over System.in could
     * lose bytes this one has already read ahead.
     */
    private static final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    private static boolean lineOpen;

    @Override
    public void info(String message) {
        info(message, false);
    }

    @Override
    public synchronized void info(String message, boolean noNewline) {
        closeLine();
        System.out.print(noNewline ? message : message + System.lineSeparator());
        System.out.flush();
    }

    @Override
    public void info(String format, Object... args) {
        info(MessageFormatter.arrayFormat(format, args).getMessage());
    }

    @Override
    public synchronized void infoReuseLine(String message) {
        System.out.print("\r" + message);
        System.out.flush();
        lineOpen = true;
    }

    @Override
    public synchronized void closeLine() {
        // The newline goes to standard output, where the open line is, even when an error to
        // standard error follows.
        if (lineOpen) {
            System.out.println();
            lineOpen = false;
        }
    }

    @Override
    public synchronized void warn(String message) {
        closeLine();
        System.err.println(message);
    }

    @Override
    public synchronized void error(String message) {
        closeLine();
        System.err.println(message);
    }

    @Override
    public String readLine() {
        try {
            return in.readLine();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
