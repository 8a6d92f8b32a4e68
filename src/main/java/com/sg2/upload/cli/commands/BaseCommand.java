/*
 * Base class for the CLI subcommands. It holds the injected console and declares the verbose,
 * debug and force-platform options that every subclass inherits. handleException reports an error
 * to both the console and the log. The default call does nothing and returns exit code 0.
 */
package com.sg2.upload.cli.commands;

import com.sg2.upload.cli.tools.Console;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;

public abstract class BaseCommand implements Callable<Integer> {
    protected static final Logger logger = LoggerFactory.getLogger(BaseCommand.class);

    private final Console console;

    @CommandLine.Option(names = {"-v", "--verbose" }, description = "Enable verbose logging")
    protected boolean verbose;

    @CommandLine.Option(names = {"-vv", "--debug" }, description = "Enable debug logging")
    protected boolean debug;

    @CommandLine.Option(names = {"-fp", "--force-platform" }, descriptionKey = "new.platform-services.desc", defaultValue = "false")
    protected boolean gen2Forced;

    protected BaseCommand(Console console) {
        this.console = console;
    }

    @Override
    public Integer call() {
        return 0;
    }

    /**
     * SubCommand_Adegen checks this first, so -fp lets it run without consulting the feature
     * toggle.
     */
    public boolean forceUseGen2Services(){
        return gen2Forced;
    }

    protected void handleException(Exception e) {
        console.error("An error occurred: " + e.getMessage());
        logger.error("An error occurred", e);
    }
}
