/*
 * Manages the locally stored run (BAR) upload files. call performs one action, in priority order:
 * reset removes all local run files after confirmation, --delete removes one, and --token stores a
 * token. Otherwise info lists each file with its run id, client id and analysis count, optionally
 * querying the server status. Reset and delete refuse read-only users through checkRO; any
 * exception gives exit code 1.
 */
package com.sg2.upload.cli.commands;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sg2.commons.lib.exceptions.SGEx_Forbidden;
import com.sg2.upload.api.lib.to.UploadBarTo;
import com.sg2.upload.cli.gen2.domain.BatchAnalysisWithSamples;
import com.sg2.upload.cli.gen2.featuretoggle.FeatureToggleService;
import com.sg2.upload.cli.gen2.security.TokenInfo;
import com.sg2.upload.cli.gen2.security.TokenProvider;
import com.sg2.upload.cli.security.IsAuthenticated;
import com.sg2.upload.cli.services.BarApiServices;
import com.sg2.upload.cli.services.ClientLocalDataServices;
import com.sg2.upload.cli.tools.ClientLogger;

import java.io.IOException;
import java.util.List;
import java.util.Scanner;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;

@CommandLine.Command(name = "manage", aliases = {"mg", "m"}, description = "Manages batch analysis requests (runs)")
public class SubCommand_Manage  extends BaseCommand {
    private static final Logger logger = LoggerFactory.getLogger(SubCommand_Manage.class);
    // Ignoring unknown properties, set in the constructor, lets both stored formats be read even
    // when the JSON holds fields the target classes lack.
    private final ObjectMapper mapper = new ObjectMapper();
    private final ClientLogger console;
    @Inject BarApiServices bar_services;
    @CommandLine.Option(names = {"-s", "--status"}, descriptionKey = "manage.status.desc", defaultValue = "false")
    private boolean status;
    @CommandLine.Option(names = {"-d", "--delete"}, descriptionKey = "manage.delete.desc", defaultValue = "0")
    private long delete_bar_id;
    @CommandLine.Option(names = {"-r", "--reset"}, descriptionKey = "manage.reset.desc", defaultValue = "false")
    private boolean reset;
    @CommandLine.Option(names = {"-t", "--token"}, descriptionKey = "manage.token.desc", defaultValue = "")
    private String token;

    private ClientLocalDataServices clientLocalDataServices;

    private TokenProvider tokenProvider;

    @Inject private FeatureToggleService platformService;

    @Inject
    public SubCommand_Manage(ClientLogger console, ClientLocalDataServices clds, TokenProvider tokenProvider) {
        super(console);
        this.console = console;
        this.clientLocalDataServices = clds;
        this.tokenProvider = tokenProvider;
        this.mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    @Override
    @IsAuthenticated
    public Integer call() {
        try {
            // Only the first matching branch runs: "-r -d 5" resets and ignores the delete. A
            // --delete of 0, the default, or a negative id falls through, and the default empty
            // token also leads to info.
            if (reset) {
                reset();
            } else if (delete_bar_id > 0) {
                delete_bar(delete_bar_id);
            } else if (token != null && !token.isEmpty()) {
                clientLocalDataServices.setToken(token);
                console.info("Token set");
            } else {
                info();
            }
            return 0;
        } catch (Exception e) {
            handleException(e);
            return 1;
        }
    }

    private void reset(){
        //last chance to ban users with RO role
        checkRO("Read only user attempting to reset BAR", "Read only user cannot reset BAR");

        console.info("Delete all local run configuration files" +
                " (only these internal file will be removed, nothing else) ? (y/N)");
        Scanner in = new Scanner(System.in);
        String answer = in.nextLine();
        // Only y or Y after trimming confirms; any other answer, including an empty line, leaves
        // the files in place.
        if(answer != null &&  (answer.trim().equals("y") || answer.trim().equals("Y"))) {
            clientLocalDataServices.removeUploadData();
            console.info("\tLocal run configuration files has been removed.");
        }
    }

    private void delete_bar(long barId){
        // This check sits outside the try below, so its SGEx_Forbidden reaches call's handler
        // rather than being turned into the "does not exist" warning.
        checkRO("Read only user attempting to delete BAR", "Read only user cannot delete BAR");

        boolean removing = false;
        try{
            // This call only checks that the run file exists. Any exception from it or from the
            // prompt is reported as "does not exist"; a failed removal reaches the caller.
            clientLocalDataServices.get_upload_data(barId);
            console.info("Remove file concerning run with id '" + barId + "' (only this internal file will be removed, nothing else) ? (y/N) ", true);
            Scanner in = new Scanner(System.in);
            String answer = in.nextLine();
            if(answer != null &&  (answer.trim().equals("y") || answer.trim().equals("Y"))) {
                removing = true;
                clientLocalDataServices.removeUploadData(barId);
                console.info("\tLocal file for run " + barId + " has been removed");
            }
        }catch(Exception ex){
            if (removing) {
                throw ex;
            }
            console.warn("Unable to remove file concerning run '"+barId+"' as it does not exist.");
        }
    }

    private void info(){
        List<String> uploadDataList = clientLocalDataServices.get_upload_files();
        // The token is read once and its client id is used for every status query below.
        TokenInfo tokenInfo = tokenProvider.getTokenInfo();
        int listSize = uploadDataList.size();
        console.info("Found "+listSize+" upload ready to be sent :");
        for(String fileName : uploadDataList){
            // The run id is derived from the file name, then used to load that file's content.
            long barId = clientLocalDataServices.get_upload_barId(fileName);
            logger.info("barId: {}", barId);
            // An empty or unreadable file triggers the interactive delete prompt in the middle of
            // the listing (not for a read-only user), and the loop then moves on to the next file.
            String jsonContent = clientLocalDataServices.get_upload_data(barId);

            if (jsonContent == null || jsonContent.trim().isEmpty()) {
                console.error("Internal file for run " + barId + " is invalid.");
                if (!tokenInfo.isReadonly()) {
                    delete_bar(barId);
                }
                continue;
            }

            try{
                // Files whose top-level JSON has a batchAnalysis field are read as the platform
                // format; all others, including unparseable text, are read as UploadBarTo.
                if (isPlatformUpload(jsonContent)) {
                    BatchAnalysisWithSamples bar = mapper.readValue(jsonContent, BatchAnalysisWithSamples.class);
                    int samplesSize = bar.getSamples().size();
                    console.info("- Run with id '" + bar.getBatchAnalysis().id + "' for client id '" +  tokenInfo.getClientId() + "' has " + samplesSize + " analysis");
                } else {
                    UploadBarTo bar = mapper.readValue(jsonContent, UploadBarTo.class);
                    console.info("- Run with id '" + bar.id + "' for client id '" + bar.client_id + "' has " + bar.analyses.size() + " analysis");
                }
                // -s adds one status request per listed run, using the token's client id and the
                // run id.
                if(status) {
                    int bar_status = bar_services.getStatus(tokenInfo.getClientId(), barId);
                    console.info("\tCurrent status : " + bar_services.getReadableStatus(bar_status));
                }
            }catch(IOException e){
                console.error("Internal file for run " + barId + " is invalid.");
                if (!tokenInfo.isReadonly()) {
                    delete_bar(barId);
                }
            }
        }
        if(listSize > 0){
            console.info("You can upload a specific run by using the 'upload' command with the '--id' option");
        }
    }

    // A readTree failure is logged with the content and yields false, so the later UploadBarTo
    // parse raises the IOException caught in info.
    private boolean isPlatformUpload(String uploadData) {
        try {
            JsonNode rootNode = mapper.readTree(uploadData);
            return rootNode.has("batchAnalysis");
        } catch (Exception e) {
            logger.error("Error detecting platform upload from string: {}. Defaulting to uploader v2 upload mechanism", uploadData, e);
        }
        return false;
    }

    // Logs the first message and throws SGEx_Forbidden with the second when the current token is
    // read-only; otherwise returns without effect.
    private void checkRO(String logMessage, String exMessage) {
        TokenInfo tokenInfo = tokenProvider.getTokenInfo();
        if (tokenInfo.isReadonly()) {
            logger.error(logMessage);
            throw new SGEx_Forbidden(exMessage);
        }
    }
}
