/*
 * Builds an ADE request describing the FastQ files of a folder and writes it as JSON. call first
 * turns --bdsNumber or --bdsMappingFile into a serial-number map and reads the token. It returns
 * exit code 2 unless platform services are toggled on or forced with -fp. It then picks a pipeline
 * by --pipeline or by prompt and passes everything to AdeRequestBuilder; any exception goes
 * through handleException and gives exit code 1.
 */
package com.sg2.upload.cli.commands;

import com.sg2.upload.cli.ade.AdeRequestBuilder;
import com.sg2.upload.cli.ade.JsonUtil;
import com.sg2.upload.cli.ade.Sequencer;
import com.sg2.upload.cli.ade.protocol.AdeRequest;
import com.sg2.upload.cli.gen2.createrun.serialnumber.SerialNumberFormatValidator;
import com.sg2.upload.cli.gen2.domain.Pipeline;
import com.sg2.upload.cli.gen2.domain.SgacltPipeline;
import com.sg2.upload.cli.gen2.featuretoggle.FeatureToggleService;
import com.sg2.upload.cli.gen2.security.TokenInfo;
import com.sg2.upload.cli.gen2.security.TokenProvider;
import com.sg2.upload.cli.gen2.services.AccountService;
import com.sg2.upload.cli.gen2.services.ProductService;
import com.sg2.upload.cli.tools.Console;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.inject.Inject;

import picocli.CommandLine;

@CommandLine.Command(name = "adegen", aliases = {"a", "ad"}, description = "Generate ADE formatted JSON from FastQ files")
public class SubCommand_Adegen extends BaseCommand {
    private final FeatureToggleService toggleService;
    private final TokenProvider tokenProvider;
    private final AccountService accountService;

    private final ProductService productService;

    // Kept here as well because BaseCommand's console field is private; both refer to the same
    // injected instance.
    private final Console console;

    @CommandLine.Option(names = {"-f", "--folder"}, required = true, description = "Path to folder containing FastQ files")
    private Path folderPath;
    @CommandLine.Option(names = {"-o", "--output"}, description = "Output JSON file")
    private Path outputFile;
    // -1 is the sentinel for "not given" and makes promptAndFetchPipelineInfo ask the user
    // instead.
    @CommandLine.Option(names = {"-p", "--pipeline"}, description = "ID of pipeline", defaultValue = "-1")
    private long providedPipelineId;
    @CommandLine.Option(names = {"-s", "--sampletype"}, description = "Sample Type ID", defaultValue = "108000")
    private int sampleTypeId;
    @CommandLine.Option(names = {"-r", "--ref"}, description = "Run name")
    private String runName;
    @CommandLine.Option(names = {"-d", "--deep"}, description = "Recurse through the folder")
    private boolean recurse;
    @CommandLine.Option(names = {"--bdsNumber"}, description = "Serial Number for " +
            "all SOPHiA GENETICS bundle solutions")
    private String bdsNumber;
    @CommandLine.Option(names = {"--bdsMappingFile"}, description = "Path to the mapping file containing mapping of " +
            "patient references to Serial Numbers")
    private Path bdsMappingFile;
    // split = "," lets picocli turn key1=value1,key2=value2 into a two-entry map; without the
    // option the field stays null and is passed to the builder as null.
    @CommandLine.Option(names = {"--pipelineParameters"}, split = ",", description = "Pipeline Parameters " +
            "Which Will Be Specified In Final Workflow Request. Usage: --pipelineParameters " +
            "key1=value1,key2=value2,key3=value3")
    private Map<String,String> pipelineParameters;

    @Inject
    public SubCommand_Adegen(FeatureToggleService toggleService, TokenProvider tokenProvider, AccountService accountService, ProductService productService, Console console) {
        super(console);
        this.toggleService = toggleService;
        this.tokenProvider = tokenProvider;
        this.accountService = accountService;
        this.productService = productService;
        this.console = console;
    }

    @Override
    public Integer call() {
        try {
            // The mapping is validated before the token is read and before the platform check, so
            // a bad serial number or mapping file fails with exit code 1 even where the command
            // would otherwise return 2.
            Map<String, String> bdsMapping = validateAndGetBdsMapping();
            TokenInfo tokenInfo = tokenProvider.getTokenInfo();
            // With -fp the toggle service is not consulted; without it the service must report
            // platform services as active.
            if (!forceUseGen2Services() && !toggleService.isGen2Activated()) {
                console.error("This command is available only when Platform Services are activated");
                return 2;
            }
                Pipeline pipeline = promptAndFetchPipelineInfo(providedPipelineId);
                AdeRequest adeRequest = AdeRequestBuilder.builder()
                        .runName(runName)
                        .folderPath(folderPath)
                        .recurse(recurse)
                        .clientId(tokenInfo.getClientId())
                        .userId(tokenInfo.getUserId())
                        .pipeline(pipeline)
                        .sampleTypeId(sampleTypeId)
                        .bdsMapping(bdsMapping)
                        .pipelineParameters(pipelineParameters)
                        .build();
                // With -o the JSON goes to the given file and a confirmation line is printed;
                // otherwise the request is handed to JsonUtil.write.
                if (outputFile != null) {
                    JsonUtil.writeToFile(outputFile.toFile(), adeRequest);
                    console.info("Created JSON file: " + outputFile);
                } else {
                    JsonUtil.write(adeRequest);
                }
            return 0;
        } catch (Exception e) {
            handleException(e);
            return 1;
        }
    }

    // Returns one of three shapes: an empty map when neither option is given, {"*" -> number} for
    // --bdsNumber, or patient reference to number for --bdsMappingFile. Every number passes
    // SerialNumberFormatValidator before it is stored. Giving both options throws before any file
    // is opened.
    private Map<String, String> validateAndGetBdsMapping() throws IOException {
        Map<String, String> bdsMapping = new HashMap<>();
        if (bdsNumber != null && bdsMappingFile != null) {
            throw new IllegalArgumentException("Cannot specify both --bdsNumber and --bdsMappingFile");
        }
        if (bdsNumber != null) {
            SerialNumberFormatValidator.validateBdsNumber(bdsNumber);
            bdsMapping.put("*", bdsNumber); // "*" is the key for 1-to-Many mapping from one SN to many samples
            return bdsMapping;
        }
        if (bdsMappingFile != null) {
            // many-to-one mapping <patient_ref, BDS-number>
            try (BufferedReader reader = new BufferedReader(new FileReader(bdsMappingFile.toFile()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // split drops trailing empty fields, so "P1," yields one part and an empty
                    // line yields one empty part; both fail the length check, as does "P1,SN,x"
                    // with three parts. For " P1 , SN1 " the trimmed values P1 and SN1 are
                    // validated and stored.
                    String[] parts = line.split(",");
                    if (parts.length != 2) {
                        throw new IllegalArgumentException("Invalid format in mapping file. Each line should contain: patient_ref,BDS-number");
                    }
                    String patientRef = parts[0].trim();
                    String bdsNum = parts[1].trim();
                    SerialNumberFormatValidator.validateBdsNumber(bdsNum); // validation of every bds number
                    // A patient reference that appears again overwrites the earlier number, since
                    // HashMap.put keeps the last value.
                    bdsMapping.put(patientRef, bdsNum);
                }
            }
        }
        return bdsMapping;
    }

    // Selectable pipelines are the product service's pipelines whose id is among the client's,
    // sorted by id: client ids [5, 3] against product ids [1, 3, 5] leave [3, 5]. A given id must
    // be in that list; otherwise the list is printed and one id is read from the console.
    Pipeline promptAndFetchPipelineInfo(Long providedPipelineId) {
        // Pipeline names, ids, sequencer names, ids available for the client
        List<SgacltPipeline> sgacltPipelines = accountService.loadClientPipelines(tokenProvider.getTokenInfo().getClientId());

        List<Long> sgacltPipelinesIds = sgacltPipelines.stream()
                .map(SgacltPipeline::getSgapipId)
                .collect(Collectors.toList());

        List<Pipeline> pipelines = productService.loadPipelines();

        List<Pipeline> filteredPipelines = pipelines.stream()
                .filter(p -> sgacltPipelinesIds.contains(p.id))
                .sorted(Comparator.comparingLong(p -> p.id))
                .collect(Collectors.toList());

        // Still relies on prompting for an id which works mostly relying on pipeline ids available for this user

        if (providedPipelineId != -1){
            // With -p 5 this returns pipeline 5; with -p 7, an id the client lacks, it throws
            // NoSuchElementException, which call reports as exit code 1.
            return filteredPipelines.stream().filter(p -> Objects.equals(p.id, providedPipelineId)).findFirst().orElseThrow(NoSuchElementException::new);
        }

        filteredPipelines.forEach(p -> console.info(p.id + ": " + p.dgName + " (" + Sequencer.getSequencerCode(p.sequencerId) + ")"));
        console.info("Enter pipeline ID: ");
        long pipelineIdFromPrompt;
        try {
            String input = console.readLine();
            // A null line, such as at end of input, is treated as no answer rather than parsed.
            if (input == null) {
                throw new IllegalArgumentException("No pipeline ID provided");
            }
            // Surrounding spaces are trimmed, so " 3 " selects 3; "abc" raises
            // NumberFormatException, rethrown below as "Invalid pipeline ID".
            pipelineIdFromPrompt = Long.parseLong(input.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid pipeline ID");
        }

        return filteredPipelines.stream()
                .filter(p -> Objects.equals(p.id, pipelineIdFromPrompt))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Invalid pipeline ID"));
    }

}
