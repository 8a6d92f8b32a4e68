/*
 * Starts the CLI: main reads the raw arguments to set up logback output, hands them to picocli
 * through PicocliRunner2, and exits the JVM with the returned code only when it is non-zero. As a
 * singleton bean that needs metrics enabled, it reacts to the framework's startup event by tagging
 * metrics with the application name, enabling system proxies, registering Tink AEAD and preparing
 * local key storage, then sets a started gauge to 1. The shutdown event sets the same gauge back
 * to 0. The static silentLog flag is set in main and read by the shutdown listener.
 */
package com.sg2.upload.cli;

import ch.qos.logback.classic.Level;
import ch.qos.logback.core.Appender;

import com.google.crypto.tink.aead.AeadConfig;
import com.sg2.upload.cli.commands.Command_Main;
import com.sg2.upload.cli.tools.FastAndRoughStorage;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tag;
import io.micronaut.configuration.metrics.annotation.RequiresMetrics;
import io.micronaut.context.annotation.Value;
import io.micronaut.context.event.ShutdownEvent;
import io.micronaut.context.event.StartupEvent;
import io.micronaut.runtime.event.annotation.EventListener;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@RequiresMetrics
public class Application {
    private static final Logger logger = LoggerFactory.getLogger(Application.class);
    private static final String METRICS_CLI_STARTED_KEY = "sg.cli.started";
    /**
     * Set only by main when "daemon" appears among the arguments, and it suppresses the shutdown
     * log line.
     */
    private static boolean silentLog = false;

    public static void main(String[] args) throws Exception {
        if (Arrays.asList(args).contains("daemon")) {
            logger.info("setting app.silentLog to true");
            silentLog = true;
        }
        // Console output is off by default: the STDOUT appender is stopped unless one of the four
        // verbosity flags is given. "-v" keeps console logs at the configured level, while
        // "--debug" or "-vv" also lower the root level to DEBUG below.
        if (!Arrays.asList(args).contains("--verbose") && !Arrays.asList(args).contains("-v") && !Arrays.asList(args).contains("--debug") && !Arrays.asList(args).contains("-vv")) {
            ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger)LoggerFactory.getLogger("ROOT");
            Appender a = root.getAppender("STDOUT");
            a.stop();
        }
        if (Arrays.asList(args).contains("--debug") || Arrays.asList(args).contains("-vv")) {
            ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger)LoggerFactory.getLogger("ROOT");
            root.setLevel(Level.DEBUG);
        }



        // Start the application.
        // This bootstraps the application into the picocli runtime.
        int exitCode = PicocliRunner2.run(Command_Main.class, args);

        // A zero exit code returns normally so the JVM ends on its own, and any other code forces
        // an exit with that code.
        if (exitCode != 0) {
            // Exit if an error is encountered.
            System.exit(exitCode);
        }
    }
    /**
     * Static and shared, so each startup event appends another application tag to the same list
     * that both gauge calls use.
     */
    public static List<Tag> METRICS_TAGS = new ArrayList<>();
    @Value("${micronaut.application.name}")
    private String applicationName;

    @Value("${sg2-ddm.host}")
    private String ddmHost;


    private final MeterRegistry meterRegistry;
    /**
     * The value the gauge observes. Micrometer's gauge returns this same object, so calling set()
     * on the result changes the reported value.
     */
    private final AtomicInteger started = new AtomicInteger();

    @Inject
    public Application(MeterRegistry meterRegistry) {
        this.meterRegistry = meterRegistry;
    }

    @EventListener
    void onStartup(StartupEvent ev) throws GeneralSecurityException {
        logger.info("onApplicationStartup... init application");
        METRICS_TAGS.add(Tag.of("application", applicationName));

        logger.info("Setting java.net.useSystemProxies to true");
        System.setProperty("java.net.useSystemProxies", "true");

        // Tink's AEAD primitives are registered before the storage keysets are checked or created.
        AeadConfig.register();
        FastAndRoughStorage storage = FastAndRoughStorage.get();
        storage.keysets_check_and_create();
        storage.checkDdmHost(ddmHost);
        //add metric
        meterRegistry.gauge(METRICS_CLI_STARTED_KEY, METRICS_TAGS, started).set(1);

    }

    @EventListener
    void onStop(ShutdownEvent ev) {
        if (!silentLog)
            logger.info("onApplicationShutdown... shutdown application");
        // The gauge registered at startup tracks this value; 0 marks the CLI as stopped.
        meterRegistry.gauge(METRICS_CLI_STARTED_KEY, METRICS_TAGS, started).set(0);

    }

}
