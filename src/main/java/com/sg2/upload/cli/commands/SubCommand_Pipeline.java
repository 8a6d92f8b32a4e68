/*
 * Implements the pipeline subcommand, which prints the pipelines available to the current user as
 * JSON or as one line per pipeline. On the Gen2 path, forced or activated, it loads the pipeline
 * links of the client ID taken from the token, keeps only product pipelines whose ID appears among
 * those links, sorts them by ID and prints them. Otherwise it prints UserInfoService's pipeline
 * characteristics sorted by pipeline ID. Services arrive by field injection and the console
 * through the constructor; any failure goes to handleException and returns 1.
 */
package com.sg2.upload.cli.commands;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sg2.upload.cli.account.AccountManager;
import com.sg2.upload.cli.gen2.domain.Pipeline;
import com.sg2.upload.cli.gen2.domain.SgacltPipeline;
import com.sg2.upload.cli.gen2.featuretoggle.FeatureToggleService;
import com.sg2.upload.cli.gen2.security.TokenProvider;
import com.sg2.upload.cli.gen2.services.AccountService;
import com.sg2.upload.cli.gen2.services.ProductService;
import com.sg2.upload.cli.security.IsAuthenticated;
import com.sg2.upload.cli.tools.ClientLogger;
import com.sg2.upload.cli.tools.Console;
import com.sg2.upload.cli.user.PipelineCharacteristics;
import com.sg2.upload.cli.user.UserInfoService;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine.Option;

@picocli.CommandLine.Command(name = "pipeline", aliases = "p", description = "Pipeline management commands")
public class SubCommand_Pipeline extends BaseCommand {

    private static final Logger logger = LoggerFactory.getLogger(SubCommand_Pipeline.class);

    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Marked required, so --list must be given on the command line; it is the only action and
     * call() never reads it.
     */
    @Option(names = { "-l", "--list" }, descriptionKey = "pipeline.list.desc", required = true)
    private boolean list = true;

    @Option(names = { "-f", "--flat" }, description = "Flat flag")
    private boolean flat;

    @Inject
    private ClientLogger clientLogger;

    @Inject
    private UserInfoService userInfoService;

    @Inject
    private ProductService productService;

    @Inject
    private AccountService accountService;

    @Inject
    private FeatureToggleService toggleService;

    @Inject
    private AccountManager accountManager;

    @Inject
    private TokenProvider tokenProvider;

    @Inject
    public SubCommand_Pipeline(Console console) {
        super(console);
    }

    @Override
    @IsAuthenticated
    public Integer call() {
        try {
            if (super.forceUseGen2Services() || this.toggleService.isGen2Activated()) {
                logger.info("Using platform services");
                List<SgacltPipeline> sgacltPipelines = this.accountService
                        .loadClientPipelines(tokenProvider.getTokenInfo().getClientId());

                // Only the pipeline IDs of the client links are kept, as the set of allowed IDs
                // for the filter below.
                List<Long> sgacltPipelinesIds = sgacltPipelines.stream()
                        .map(SgacltPipeline::getSgapipId)
                        .collect(Collectors.toList());

                List<Pipeline> pipelines = this.productService.loadPipelines();
                // Example: with client links to pipelines 3 and 9 and product pipelines 1, 3 and
                // 9, only 3 and 9 are printed, in ascending ID order.
                List<Pipeline> filteredPipelines = pipelines.stream()
                        .filter(p -> sgacltPipelinesIds.contains(p.id))
                        .collect(Collectors.toList());
                filteredPipelines.sort(Comparator.comparing(p -> p.id));

                if (this.flat) {
                    filteredPipelines.forEach(p -> clientLogger.info(p.toFlat()));
                } else {
                    // This mapper has no indentation enabled, so the whole JSON array is printed
                    // as a single line.
                    clientLogger.info(mapper.writeValueAsString(filteredPipelines));
                }
            } else {
                logger.info("Using core services");
                List<PipelineCharacteristics> pipelineCharacteristicsList = userInfoService.getUserPipelines();
                // Sorts the returned list in place by pipeline ID before printing.
                pipelineCharacteristicsList.sort(Comparator.comparing(p -> p.pipelineId));

                if (this.flat) {
                    pipelineCharacteristicsList
                            .forEach(p -> clientLogger
                                    .info("id: " + p.pipelineId +
                                            ", name: " + p.pipelineName +
                                            ", analysis type: " + p.analysisTypeCode +
                                            ", analysis type id: " + p.analysisTypeID +
                                            ", kit: " + p.kitCode +
                                            ", sequencer id: " + p.sequencerId +
                                            ", sequencer: " + p.sequencerCode +
                                            ", experiment type: " + p.experimentTypeCode +
                                            ", pairend: " + p.isPaired));
                } else {
                    clientLogger.info(mapper.writeValueAsString(pipelineCharacteristicsList));
                }
            }

            return 0;
        } catch (Exception e) {
            handleException(e);
            return 1;
        }
    }
}
