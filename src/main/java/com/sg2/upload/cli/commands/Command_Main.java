/*
 * Root picocli command that only groups the subcommands listed in its annotation, adds the
 * standard help and version options, and takes option descriptions from the i18n.SG_cli resource
 * bundle; run is empty, so invoking it without a subcommand performs no action.
 */
package com.sg2.upload.cli.commands;

import io.micronaut.context.annotation.Property;

import picocli.CommandLine;

@CommandLine.Command(name = "Sophia Genetics CLI",
        resourceBundle = "i18n.SG_cli",
        mixinStandardHelpOptions = true,
        version = "1",
        header = { "@|green Sophia Genetics - CLI |@" },
        subcommands = {
                SubCommand_Login.class,
                IAMLoginCommand.class,
                IAMLogoutCommand.class,
                SubCommand_Logout.class,
                SubCommand_Adegen.class,
                SubCommand_New.class,
                SubCommand_Upload.class,
                SubCommand_Manage.class,
                SubCommand_Status.class,
                SubCommand_File.class,
                SubCommand_Tests.class,
                SubCommand_Version.class,
                SubCommand_Patient.class,
                SubCommand_Pipeline.class,
                SubCommand_Sample.class,
                SubCommand_User.class,
                SubCommand_Daemon.class,
                SubCommand_Order.class
        })
public class Command_Main implements Runnable {
    // Filled by Micronaut from the micronaut.application.env property; subcommands can reach this
    // object through a @ParentCommand field, as SubCommand_Login declares.
    @Property(name = "micronaut.application.env")
    public String environment;

    @Override
    public void run() {
    }
}
