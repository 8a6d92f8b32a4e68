package com.sg2.upload.cli.tools;

/**
 * What the commands print to and read from the person at the terminal.
 */
public interface Console {
    /**
     * Prints the message and ends the line.
     */
    void info(String message);

    /**
     * With noNewline the cursor stays after the message, e.g. for a prompt.
     */
    void info(String message, boolean noNewline);

    /**
     * Fills each "{}" of the format with the next argument.
     */
    void info(String format, Object... args);

    /**
     * Rewrites the current line, e.g. for progress.
     */
    void infoReuseLine(String message);

    /**
     * Ends a line left open by infoReuseLine.
     */
    void closeLine();

    /**
     * ClientLogger ends any open progress line before warnings and errors.
     */
    void warn(String message);

    void error(String message);

    /**
     * One line typed by the user, or null at the end of the input.
     */
    String readLine();
}
