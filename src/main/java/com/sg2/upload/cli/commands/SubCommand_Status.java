/*
 * Reports the status of batch analysis runs through either the platform genomic data service or
 * the legacy status service. call() reads the options picocli filled in and takes the platform
 * path when forced or when the feature toggle reports it active. It then looks up one run by run
 * reference and sample ID, one run by numeric id, or the most recent runs up to a limit. Results
 * go to the client console, and failures go through handleException with exit code 1.
 */
package com.sg2.upload.cli.commands;

import com.sg2.upload.cli.gen2.featuretoggle.FeatureToggleService;
import com.sg2.upload.cli.gen2.services.GenomicDataService;
import com.sg2.upload.cli.security.IsAuthenticated;
import com.sg2.upload.cli.services.BarApiServices;
import com.sg2.upload.cli.services.StatusService;
import com.sg2.upload.cli.tools.ClientLogger;

import java.util.Objects;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;

@picocli.CommandLine.Command(name = "status", aliases = "s", description = "Get the status of one or many batch requests (runs)")
public class SubCommand_Status extends BaseCommand {

    private static final Logger logger = LoggerFactory.getLogger(SubCommand_Status.class);
    private final ClientLogger out;
    private final StatusService statusService;
    private final BarApiServices barService;
    private final FeatureToggleService toggleService;
    private final GenomicDataService genomicDataService;

    /**
     * picocli requires exactly one member of this group (-i, -l, or the run-ref/sample-id pair)
     * and rejects a missing or doubled choice before call() runs.
     */
    @CommandLine.ArgGroup(exclusive = true, multiplicity = "1")
    Options options;

    @Inject
    public SubCommand_Status(ClientLogger out,
                             StatusService statusService,
                             BarApiServices barService,
                             FeatureToggleService toggleService,
                             GenomicDataService genomicDataService) {
        super(out);
        this.out = Objects.requireNonNull(out);
        this.statusService = Objects.requireNonNull(statusService);
        this.barService = Objects.requireNonNull(barService);
        this.toggleService = Objects.requireNonNull(toggleService);
        this.genomicDataService = Objects.requireNonNull(genomicDataService);
    }

    @Override
    @IsAuthenticated
    public Integer call() {
        // A pair counts only when both values have non-whitespace text, so --run-ref " " does not
        // select the run/sample lookup.
        boolean hasRunRefAndSampleID = options.runSample != null
                && isNotBlank(options.runSample.getRunRef())
                && isNotBlank(options.runSample.getSampleID());

        try {
            if (forceUseGen2Services() || toggleService.isGen2Activated()) {
                logger.debug("Using platform services");
                boolean hasBarId = options.barId != null;
                boolean hasLimit = options.limit != null;

                // Repeats the choice check after blank pair values are discounted; for example, a
                // whitespace-only pair with no id or limit ends here with code 1.
                if (!(hasRunRefAndSampleID || hasBarId || hasLimit)) {
                    out.error("Bad request. You must provide either (runRef and sampleID), or barId, or limit.");
                    logger.error("No valid options provided");
                    return 1;
                }

                if (hasRunRefAndSampleID) {
                    logger.debug("Processing with runRef and sampleID");
                    String status = genomicDataService.findNGSRunsByRunRefAndSampleUserRef(options.runSample.runRef, options.runSample.sampleID);
                    out.info(status);
                } else if (options.barId != null) {
                    // A non-numeric id makes parseLong throw NumberFormatException, which the
                    // catch below turns into handleException and exit code 1.
                    long barId = Long.parseLong(options.barId);
                    String status = genomicDataService.getNgsRunStatus(barId);
                    out.info(status);
                } else {
                    logger.debug("Using legacy services to list most recent runs");
                    printMany(options.limit);
                }
            } else {
                logger.debug("Using legacy services");
                // The run/sample lookup exists only on the platform path, so legacy mode refuses
                // it with code 1 instead of falling through to the other branches.
                if (hasRunRefAndSampleID) {
                    out.error("Bad request. Platform Service is required for fetching run Status with (runRef and sampleID).");
                    return 1;
                } else if (options.barId != null) {
                    printOne(options.barId);
                } else {
                    printMany(options.limit);
                }
            }
            return 0;
        } catch (Exception e) {
            handleException(e);
            return 1;
        }
    }

    /**
     * Resolves the id to a numeric status code and prints the bar service's readable text for it.
     */
    private void printOne(String barId) {
        int status = statusService.requireOne(barId);
        String forHuman = barService.getReadableStatus(status);
        out.info(forHuman);
    }

    /**
     * Prints one "key: readable status" line per map entry, in the map's iteration order.
     */
    private void printMany(int limit) {
        statusService.getManyMostRecent(limit).forEach((k, v) ->
                out.info(k + ": " + barService.getReadableStatus(v)));
    }

    static class Options {
        @CommandLine.Option(names = {"-i", "--id"}, descriptionKey = "status.id.desc")
        private String barId;

        @CommandLine.Option(names = {"-l", "--limit"}, descriptionKey = "status.limit.desc")
        private Integer limit;

        @CommandLine.ArgGroup(exclusive = false, validate = true)
        private RunSample runSample;
    }

    /**
     * Both options are required inside a non-exclusive group, so picocli accepts them only when
     * given together.
     */
    static class RunSample {
        @CommandLine.Option(names = {"-run-ref", "--run-ref"}, descriptionKey = "status.run-ref.desc", required = true)
        private String runRef;

        @CommandLine.Option(names = {"-sample-id", "--sample-id"}, descriptionKey = "status.sample-id.desc", required = true)
        private String sampleID;

        public String getRunRef() {
            return runRef;
        }

        public String getSampleID() {
            return sampleID;
        }
    }

    private boolean isNotBlank(String value) {
        return value != null && !value.trim().isEmpty();
    }
}
