/*
 * Implements the patient subcommand, which lists patients, creates them, or adds diseases to one
 * patient. call() first fills in or validates the optional alternate-client group, then takes the
 * core PatientService path unless Gen2 is forced or activated, in which case Gen2PatientService
 * and PatientDiseaseService are used. Each action switches AccountManager to the alternate client
 * when a client ID above zero was given, before calling its service. Adding diseases exists only
 * on the Gen2 path; the core path rejects it with a parameter error.
 */
package com.sg2.upload.cli.commands;

import com.sg2.upload.cli.account.AccountManager;
import com.sg2.upload.cli.account.BasicCredentials;
import com.sg2.upload.cli.gen2.domain.Patient;
import com.sg2.upload.cli.gen2.domain.PatientAdeTo;
import com.sg2.upload.cli.gen2.featuretoggle.FeatureToggleService;
import com.sg2.upload.cli.gen2.services.Gen2PatientService;
import com.sg2.upload.cli.gen2.services.PatientDiseaseService;
import com.sg2.upload.cli.patient.PatientService;
import com.sg2.upload.cli.security.IsAuthenticated;
import com.sg2.upload.cli.tools.ClientLogger;

import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine.ArgGroup;
import picocli.CommandLine.Command;
import picocli.CommandLine.Model.CommandSpec;
import picocli.CommandLine.Option;
import picocli.CommandLine.ParameterException;
import picocli.CommandLine.ParentCommand;
import picocli.CommandLine.Spec;

@Command(name = "patient", aliases = "pa", description = "Get patient information")
public class SubCommand_Patient extends BaseCommand {
    private static final Logger logger = LoggerFactory.getLogger(SubCommand_Patient.class);
    private final AccountManager accountManager;
    private final ClientLogger out;
    private final PatientService patientService;
    private final Gen2PatientService gen2PatientService;
    private final FeatureToggleService toggleService;
    private final PatientDiseaseService patientDiseaseService;

    @ArgGroup(exclusive = true, multiplicity = "1")
    Exclusive options;

    /**
     * --patient-ref a,b yields two references; list and create take the whole list, while
     * add-diseases accepts exactly one.
     */
    @Option(names = "--patient-ref", split = ",", required = true)
    List<String> patientRefs;

    @Option(names = "--disease-ids", split = ",", description = "Comma-separated list of disease IDs to add")
    List<String> diseaseIds;

    /**
     * Optional group; when it is absent, call() substitutes an AltClient with client ID 0 and
     * empty credentials so the action methods can read it without null checks.
     */
    @ArgGroup(exclusive = false, multiplicity = "0..1")
    AltClient altClient;

    @Spec
    CommandSpec spec;

    @ParentCommand
    private Command_Main parent;

    @Inject
    public SubCommand_Patient(
            AccountManager accountManager, 
            ClientLogger out, 
            PatientService patientService, 
            Gen2PatientService gen2PatientService, 
            FeatureToggleService toggleService,
            PatientDiseaseService patientDiseaseService) {
        super(out);
        this.accountManager = accountManager;
        this.out = out;
        this.patientService = patientService;
        this.gen2PatientService = gen2PatientService;
        this.toggleService = toggleService;
        this.patientDiseaseService = patientDiseaseService;
    }

    @Override
    @IsAuthenticated
    public Integer call() {
        try {
            if (altClient == null) {
                altClient = new AltClient();
                // A client ID of 0 is what makes each action method skip the account switch.
                altClient.clientId = 0L;
                altClient.user = "";
                altClient.pass = "";
            } else if (!altClient.isValid()) {
                throw new ParameterException(spec.commandLine(),
                        "--user and --pass can only be used with --client-id.");
            }

            // Core services are used only when Gen2 is neither forced nor activated.
            if (!this.gen2Forced && !toggleService.isGen2Activated()) {
                handleCoreServices();
            } else {
                logger.info("Using platform services");
                if (options.list) {
                    listPatientsNew();
                } else if (options.create) {
                    createPatientsNew();
                } else if (options.addDiseases) {
                    addDiseases();
                }
            }
            return 0;
        } catch (Exception e) {
            handleException(e);
            return 1;
        }
    }

    private void handleCoreServices() {
        logger.info("Using core services");
        if (options.list) {
            listPatients();
        } else if (options.create) {
            createPatients();
        } else if (options.addDiseases) {
            // Rejected on core services rather than ignored, so the command ends in
            // handleException and exit code 1.
            throw new ParameterException(spec.commandLine(),
                    "Adding diseases is only supported with platform services (Gen2)");
        }
    }

    private void addDiseases() {
        // Both argument checks run before any account switch or service call, so a bad command
        // line changes nothing.
        if (this.diseaseIds == null || this.diseaseIds.isEmpty()) {
            throw new ParameterException(spec.commandLine(),
                    "--disease-ids is required when using --add-diseases");
        }

        if (this.patientRefs.size() != 1) {
            throw new ParameterException(spec.commandLine(),
                    "Only one patient reference can be specified when adding diseases");
        }

        if (this.altClient.clientId > 0) {
            this.accountManager.switchAccount(altClient.clientId,
                    new BasicCredentials(altClient.user, altClient.pass));
        }

        try {
            // First lookup or create the patient
            PatientAdeTo patient = this.gen2PatientService
                    .getPatientByRef(this.patientRefs.get(0));
            // A patient without a medical information ID is treated as missing, since that ID is
            // the key the diseases are attached to below.
            if (patient == null || patient.medicalInformationId == null) {
                logger.info("Patient not found with reference: {}. Creating new patient.", this.patientRefs.get(0));
                Patient newPatient = this.gen2PatientService.createOrFetchPatient(this.patientRefs.get(0), this.out);
                // Rebuilds the transfer object from the created record's identifiers and the given
                // reference, so the disease step below works the same whichever branch was taken.
                patient = new PatientAdeTo(
                        newPatient.pmiRecord.personalInformationId,
                        newPatient.pmiRecord.id,
                        this.patientRefs.get(0));
            }

            // Convert disease IDs from String to Long
            List<Long> diseaseIdList = this.diseaseIds.stream()
                    .map(Long::parseLong)
                    .collect(Collectors.toList());

            // Add the diseases to the patient
            this.patientDiseaseService.addPatientDiseases(patient.medicalInformationId, diseaseIdList);
            out.info("Diseases added successfully to patient " + this.patientRefs.get(0));
        } catch (NumberFormatException e) {
            // A NumberFormatException becomes a parameter error and reaches call(); any other
            // failure reaches it as "Failed to add diseases", so call() returns 1.
            throw new ParameterException(spec.commandLine(),
                    "Invalid disease ID format. All IDs must be numbers");
        } catch (Exception e) {
            logger.error("Error adding diseases", e);
            throw new IllegalStateException("Failed to add diseases: " + e.getMessage(), e);
        }
    }

    /**
     * The four action methods share one pattern: switch to the alternate client only when its ID
     * is above zero, then hand the full reference list and the client output to a single service
     * call.
     */
    private void createPatientsNew() {
        if (this.altClient.clientId > 0) {
            this.accountManager.switchAccount(altClient.clientId,
                    new BasicCredentials(altClient.user, altClient.pass));
        }
        this.gen2PatientService.createPatients(this.patientRefs, out);
    }

    private void listPatientsNew() {
        if (this.altClient.clientId > 0) {
            this.accountManager.switchAccount(altClient.clientId,
                    new BasicCredentials(altClient.user, altClient.pass));
        }
        this.gen2PatientService.listPatients(this.patientRefs, out);
    }

    private void createPatients() {
        if (this.altClient.clientId > 0) {
            this.accountManager.switchAccount(altClient.clientId,
                    new BasicCredentials(altClient.user, altClient.pass));
        }
        this.patientService.create(this.patientRefs, out);
    }

    private void listPatients() {
        if (this.altClient.clientId > 0) {
            this.accountManager.switchAccount(altClient.clientId,
                    new BasicCredentials(altClient.user, altClient.pass));
        }
        this.patientService.queryDetails(this.patientRefs, out);
    }

    static class Exclusive {
        @Option(names = { "-l", "--list" }, required = true)
        private boolean list;
        @Option(names = { "-c", "--create" }, required = true)
        private boolean create;
        @Option(names = { "-d", "--add-diseases" }, required = true)
        private boolean addDiseases;
    }

    static class AltClient {
        @Option(names = { "-i", "--client-id" }, required = false)
        private long clientId;
        /**
         * Defaults to an empty string, so isValid() can call length() without a null check.
         */
        @Option(names = { "-u", "--user" }, required = false, defaultValue = "")
        private String user;
        @Option(names = { "-p", "--password" }, required = false, defaultValue = "")
        private String pass;

        /**
         * Example: --client-id 7 with both -u and -p, or with neither, is valid; --client-id 7 -u
         * x alone is invalid, and credentials without a client ID fail because clientId stays 0.
         */
        boolean isValid() {
            return this.clientId > 0 &&
                    ((this.user.length() > 0 && this.pass.length() > 0) ||
                            this.user.length() == 0 && this.pass.length() == 0);
        }
    }
}
