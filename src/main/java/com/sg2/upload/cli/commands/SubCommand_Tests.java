/*
 * Picks the platform or core path, runs that path's health check and prints one line naming the
 * path and saying whether it is up. The exit code is 0 only when it is up.
 */
package com.sg2.upload.cli.commands;

import com.sg2.upload.cli.gen2.featuretoggle.FeatureToggleService;
import com.sg2.upload.cli.services.HealthCheckService;
import com.sg2.upload.cli.tools.ClientLogger;

import javax.inject.Inject;

import picocli.CommandLine;

/**
 * Checks that the services of the active path answer: the platform services, or the core ones.
 */
@CommandLine.Command(name = "tests", description = "Check that the services answer")
public class SubCommand_Tests extends BaseCommand {
    private final ClientLogger console;
    private final HealthCheckService healthCheckService;
    private final FeatureToggleService toggleService;

    @Inject
    public SubCommand_Tests(ClientLogger console, HealthCheckService healthCheckService, FeatureToggleService toggleService) {
        super(console);
        this.console = console;
        this.healthCheckService = healthCheckService;
        this.toggleService = toggleService;
    }

    @Override
    public Integer call() {
        try {
            // When forceUseGen2Services() is true, the toggle service is not asked, because ||
            // short-circuits.
            boolean platform = forceUseGen2Services() || toggleService.isGen2Activated();
            boolean up = platform ? healthCheckService.isGen2Healthy() : healthCheckService.isBarApiHealthy();
            // For example, platform true and up false prints "Platform services are not all up"
            // and returns 1.
            console.info((platform ? "Platform" : "Core") + " services are " + (up ? "up" : "not all up"));
            return up ? 0 : 1;
        } catch (Exception e) {
            handleException(e);
            return 1;
        }
    }
}
