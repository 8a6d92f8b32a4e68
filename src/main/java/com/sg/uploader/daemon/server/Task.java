package com.sg.uploader.daemon.server;

/**
 * Work the daemon does for a command: init prepares it and answers the command to execute, and
 * execute carries it out. Both report to the session.
 */
public interface Task {
    String init(String payload, Session sender);

    /**
     * Returns nothing and reports progress and failures through sender.
     */
    void execute(String payload, Session sender);
}
