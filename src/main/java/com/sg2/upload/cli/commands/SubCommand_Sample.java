/*
 * Implements the sample subcommand, which fetches analysis data through BarApiFacade and prints it
 * as JSON. Exactly one of --run-id or --sample-id is required: a run ID queries the analyses of
 * that batch, while a sample ID fetches a single analysis by its ID.
 */
package com.sg2.upload.cli.commands;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sg2.upload.cli.gen2.featuretoggle.FeatureToggleService;
import com.sg2.upload.cli.security.IsAuthenticated;
import com.sg2.upload.cli.services.BarApiFacade;
import com.sg2.upload.cli.tools.ClientLogger;
import com.sg2.upload.cli.tools.Console;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine.ArgGroup;
import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

@Command(name = "sample", description = "Get sample information")
public class SubCommand_Sample extends BaseCommand {
    private static final Logger LOG = LoggerFactory.getLogger(SubCommand_Sample.class);

    /**
     * Picocli requires exactly one option in this group, so in call() exactly one of the two
     * fields is non-null.
     */
    @ArgGroup(exclusive = true, multiplicity = "1")
    Options options;

    static class Options {
        @Option(names = "--run-id", descriptionKey = "sample.run-id.desc")
        private String runId;
        @Option(names = "--sample-id", descriptionKey = "sample.sample-id.desc")
        private Integer analysisId;
    }

    @Inject
    ClientLogger out;
    @Inject
    BarApiFacade barApi;
    @Inject
    ObjectMapper mapper;
    @Inject
    private FeatureToggleService toggleService;

    protected SubCommand_Sample(Console console) {
        super(console);
    }

    @Override
    @IsAuthenticated
    public Integer call() {
        // A failed request is handled by handleException too and maps to exit code 1.
        JsonNode data;
        try {
            if (options.runId != null) {
                data = barApi.makeRequest("/analysis/?batch_id=" + options.runId);
            } else {
                data = barApi.makeRequest("/analysis/" + options.analysisId);
            }
            // The response is serialised again with the injected mapper, whose settings decide the
            // layout of the printed JSON.
            out.info(mapper.writeValueAsString(data));
            return 0;
        } catch (Exception e) {
            handleException(e);
            return 1;
        }
    }
}
