/*
 * Resolves patient references against SGP and the PMI service. Each public call reads the current
 * account, fetches an SGP token and looks the reference up in SGP. A found patient is paired with
 * the PMI record fetched by its SGP id. An unknown one gets a new PMI record first, and then an
 * SGP patient built from that record is saved. The listing path instead builds small PatientAdeTo
 * objects and prints them as JSON to the console. No data is kept between calls apart from the
 * injected services.
 */
package com.sg2.upload.cli.gen2.services;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sg2.commons.lib.exceptions.SGEx_NotFound;
import com.sg2.upload.cli.account.AccountManager;
import com.sg2.upload.cli.account.UserClientAccount;
import com.sg2.upload.cli.gen2.domain.Patient;
import com.sg2.upload.cli.gen2.domain.PatientAdeTo;
import com.sg2.upload.cli.gen2.domain.PmiRecord;
import com.sg2.upload.cli.gen2.security.TokenInfo;
import com.sg2.upload.cli.gen2.security.TokenProvider;
import com.sg2.upload.cli.services.sgp.SgpServices;
import com.sg2.upload.cli.services.sgp.to.SgpPatientTO;
import com.sg2.upload.cli.to.LocalClientData;
import com.sg2.upload.cli.tools.Console;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the Gen2PatientService.
 */
public class Gen2PatientServiceImpl implements Gen2PatientService {

    private static final Logger LOGGER = LoggerFactory.getLogger(Gen2PatientServiceImpl.class);
    /**
     * Shared static Jackson mapper, used only to render the patient list as JSON for the console.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private final SgpServices sgpPatientService;
    private final PmiService pmiService;
    private final AccountManager accountManager;
    private final TokenProvider tokenProvider;

    @Inject
    public Gen2PatientServiceImpl(
            SgpServices ddmSgpPatientService,
            PmiService pmiService,
            AccountManager accountManager,
            TokenProvider tokenProvider) {
        this.sgpPatientService = ddmSgpPatientService;
        this.pmiService = pmiService;
        this.accountManager = accountManager;
        this.tokenProvider = tokenProvider;
    }

    /**
     * Short form: the console argument is not used, and an unknown reference is created with a
     * fixed date of birth and gender code rather than caller-supplied details.
     */
    @Override
    public Patient createOrFetchPatient(String patientRef, Console console) {
        LOGGER.info("Processing patient {} in SGP", patientRef);

        UserClientAccount currentAccount = accountManager.currentAccount();
        LocalClientData clientData = currentAccount.clientData;

        String sgpToken = retrieveSgpToken(clientData);
        SgpPatientTO sgpPatient = findPatientInSgp(patientRef, sgpToken);

        // A non-null result means the reference exists, so its PMI record is fetched by SGP id
        // instead of creating anything.
        if (sgpPatient != null) {
           String msg = "Patient " + patientRef + " already exists.";
            LOGGER.info(msg);
            return getPatientFromPmi(sgpPatient);
        }
        String msg = "Patient " + patientRef + " does not exist. Creating it.";
        LOGGER.info(msg);
        return addNewPatient(patientRef, sgpToken);
    }

    /**
     * Same lookup as the short form, but the name, date of birth and gender are used only when the
     * patient has to be created; an existing SGP patient is returned as-is even if those details
     * differ.
     */
    @Override
    public Patient createOrFetchPatient(String patientRef, String patientFirstName, String patientLastName, String patientDOB, String patientGender, Console console) {
        LOGGER.info("Processing patient {} in SGP", patientRef);

        UserClientAccount currentAccount = accountManager.currentAccount();
        LocalClientData clientData = currentAccount.clientData;

        String sgpToken = retrieveSgpToken(clientData);
        SgpPatientTO sgpPatient = findPatientInSgp(patientRef, sgpToken);

        if (sgpPatient != null) {
            String msg = "Patient " + patientRef + " already exists.";
            LOGGER.info(msg);
            return getPatientFromPmi(sgpPatient);
        }
        String msg = "Patient " + patientRef + " does not exist. Creating it.";
        LOGGER.info(msg);
        return addNewPatient(patientRef, patientFirstName, patientLastName, patientDOB, patientGender, sgpToken);
    }

    /**
     * The token comes from the SGP services for the given client data; every public method fetches
     * it again rather than caching it.
     */
    private String retrieveSgpToken(LocalClientData clientData) {
        String sgpToken = sgpPatientService.getValidSgpToken(clientData);
        LOGGER.info("Retrieved SGP token");
        return sgpToken;
    }

    /**
     * Looks the reference up at the SGP URL carried by the current token info. Only SGEx_NotFound
     * becomes null, which callers read as "does not exist"; any other failure propagates to them.
     */
    private SgpPatientTO findPatientInSgp(String patientRef, String sgpToken) {
        try {
            LOGGER.info("Searching for patient {} in SGP", patientRef);
            // Get token information, and get the SGP url from it
            TokenInfo tokenInfo = tokenProvider.getTokenInfo();

            return sgpPatientService.getPatientInfo( tokenInfo.getUrl_sgp(), sgpToken, patientRef);
        } catch (SGEx_NotFound nf) {
            return null;
        }
    }

    /**
     * Combines the SGP patient with the PMI record whose id is the SGP patient's id; a null input
     * returns null without calling PMI.
     */
    private Patient getPatientFromPmi(SgpPatientTO sgpPatient) {
        if (sgpPatient == null) {
            return null;
        }

        LOGGER.info("Fetching PMI info for patient {}", sgpPatient.userRef);
        PmiRecord pmiRecord = pmiService.getPmi(sgpPatient.id);
        return new Patient(pmiRecord, sgpPatient);
    }

    /**
     * Creates the PMI record first so its personalInformationId can go on the new SGP patient; PMI
     * receives the fixed date "1970-01-01" and code "U". Any failure while saving, including the
     * empty-result exception from savePatientInSgp, is logged and rethrown as
     * SgpPatientCreationException naming the client id.
     */
    private Patient addNewPatient(String patientRef, String sgpToken) {
        // Get token information, and get client id from it
        TokenInfo tokenInfo = tokenProvider.getTokenInfo();
        LOGGER.info("Creating new patient {}", patientRef);
        PmiRecord pmiRecord = pmiService.createPmi("1970-01-01", "U");
        SgpPatientTO newSgpPatient = prepareNewPatient(patientRef, pmiRecord, tokenInfo.getClientId());
        try {
            SgpPatientTO savedPatient = savePatientInSgp(tokenInfo.getUrl_sgp(), sgpToken, newSgpPatient);
            return new Patient(pmiRecord, savedPatient);
        } catch (Exception e) {
            LOGGER.error("Error while saving the patient", e);
            throw new SgpPatientCreationException("Could not save new patient in SGP: " + tokenInfo.getClientId(), e);
        }
    }

    private Patient addNewPatient(String patientRef, String patientFirstName, String patientLastName, String patientDOB, String patientGender, String sgpToken) {
        // Get token information, and get client id from it
        TokenInfo tokenInfo = tokenProvider.getTokenInfo();
        LOGGER.info("Creating new patient {}", patientRef);

        // The raw DOB and gender strings go to PMI unchanged, before the DOB is parsed below.
        PmiRecord pmiRecord = pmiService.createPmi( patientDOB, patientGender);

        // Convert DOB to timestamp if provided
        Long dobAsTimestamp = null;
        // A null or empty DOB leaves the timestamp null; otherwise it must be ISO yyyy-MM-dd. For
        // example, "1970-01-02" becomes midnight UTC of that day, which is 86400000 ms. A parse
        // failure becomes IllegalArgumentException, which the save block below does not catch.
        if (patientDOB != null && !patientDOB.isEmpty()) {
            try {
                LocalDate date = LocalDate.parse(patientDOB);
                dobAsTimestamp = date.atStartOfDay(ZoneId.of("UTC")).toInstant().toEpochMilli();

            } catch (Exception e) {
                LOGGER.error("Error parsing date of birth: {}", patientDOB, e);
                throw new IllegalArgumentException("Invalid date format for patient DOB. Expected yyyy-mm-dd: " + patientDOB, e);
            }
        }

        SgpPatientTO newSgpPatient = prepareNewPatient(patientRef, pmiRecord, patientFirstName, patientLastName, patientGender, dobAsTimestamp,tokenInfo.getClientId());
        try {
            SgpPatientTO savedPatient = savePatientInSgp(tokenInfo.getUrl_sgp(), sgpToken, newSgpPatient);
            return new Patient(pmiRecord, savedPatient);
        } catch (Exception e) {
            LOGGER.error("Error while saving the patient", e);
            throw new SgpPatientCreationException("Could not save new patient in SGP: " + tokenInfo.getClientId(), e);
        }
    }

    /**
     * Handles references in order through the short createOrFetchPatient, and the result keeps the
     * input order. A null or empty reference stops the loop with IllegalArgumentException, after
     * earlier references have already been created or fetched.
     */
    @Override
    public List<Patient> createPatients(List<String> patientRefs, Console console) {
        LOGGER.info("Creating multiple patients: {}", patientRefs);
        List<Patient> patients = new ArrayList<>();
        for (String patientRef : patientRefs) {
            if (patientRef == null || patientRef.isEmpty()) {
                throw new IllegalArgumentException("Patient reference cannot be null or empty");
            }
            Patient patient = createOrFetchPatient(patientRef, console);
            patients.add(patient);
        }
        return patients;
    }
    /**
     * References not found in SGP are left out instead of failing. Three refs with one unknown
     * print a JSON array of two entries, and an empty input prints [].
     */
    @Override
    public void listPatients(List<String> patientRefs, Console console) {
        LOGGER.info("Listing patients from SGP: {}", patientRefs);

        List<PatientAdeTo> patients = new ArrayList<>();
        for (String patientRef : patientRefs) {
            getPatient(patientRef).ifPresent(patients::add);
        }
        displayPatients(console, patients);
    }

    /**
     * Returns null when the reference is not in SGP.
     */
    @Override
    public PatientAdeTo getPatientByRef(String patientRef) {
        LOGGER.info("Listing patient from SGP: {}", patientRef);
        return getPatient(patientRef).orElse(null);
    }

    /**
     * Passes the key to SGP together with the current account's token and the SGP URL from token
     * info, and returns SGP's answer unchanged.
     */
    @Override
    public String getUnwrapKey(String key) {
        LOGGER.info("Retrieving unwrap key from SGP : {}", key);

        UserClientAccount currentAccount = accountManager.currentAccount();
        LocalClientData clientData = currentAccount.clientData;

        String sgpToken = retrieveSgpToken(clientData);
        TokenInfo tokenInfo = tokenProvider.getTokenInfo();

        return sgpPatientService.getUnwrapKey(tokenInfo.getUrl_sgp(), key, sgpToken);
    }

    /**
     * Builds the lighter PatientAdeTo from the PMI record's two ids and the SGP user reference; a
     * missing patient is logged and yields an empty Optional.
     */
    private Optional<PatientAdeTo> getPatient(String patientRef) {
        LOGGER.info("Fetching patient {} from SGP", patientRef);

        UserClientAccount currentAccount = accountManager.currentAccount();
        LocalClientData clientData = currentAccount.clientData;
        String sgpToken = retrieveSgpToken(clientData);

        SgpPatientTO sgpPatient = findPatientInSgp(patientRef, sgpToken);
        if (sgpPatient != null) {
            LOGGER.info("Patient {} found in SGP", patientRef);
            PmiRecord pmiRecord = pmiService.getPmi(sgpPatient.id);
            return Optional.of(new PatientAdeTo(
                    pmiRecord.personalInformationId,
                    pmiRecord.id,
                    sgpPatient.userRef));
        }
        LOGGER.error("Patient {} not found in SGP", patientRef);
        return Optional.empty();
    }

    /**
     * A Jackson serialization failure is wrapped in an unchecked RuntimeException, so listPatients
     * fails instead of printing anything.
     */
    private void displayPatients(Console console, List<PatientAdeTo> patients) {
        try {
            console.info(OBJECT_MAPPER.writeValueAsString(patients));
        } catch (Exception e) {
            LOGGER.error("Error displaying patients", e);
            throw new RuntimeException("Error displaying patients", e);
        }
    }

    /**
     * Variant with no personal details: the gender code is always 311000, the value the detailed
     * variant also uses for an unrecognised gender.
     */
    private SgpPatientTO prepareNewPatient(String patientRef, PmiRecord pmiRecord, Long clientId) {
        return new SgpPatientTO(
                pmiRecord.personalInformationId,
                patientRef,
                clientId,
                311000L);
    }

    private SgpPatientTO prepareNewPatient(String patientRef, PmiRecord pmiRecord, String patientFirstName, String patientLastName, String patientGender, Long dobAsTimestamp, Long clientId) {
        int genderCode = 311000; // Used when gender is neither male nor female

        // Matching is case-insensitive on exactly "m"/"male" and "f"/"female". For example, "F"
        // gives 211000, while "Man", "U" or null keep 311000.
        if (patientGender != null && (patientGender.equalsIgnoreCase("m") || patientGender.equalsIgnoreCase("male"))) {
            genderCode = 111000;
        } else if (patientGender != null && (patientGender.equalsIgnoreCase("f") || patientGender.equalsIgnoreCase("female"))) {
            genderCode = 211000;
        }

        return new SgpPatientTO(
                pmiRecord.personalInformationId,
                patientRef,
                clientId,
                (long) genderCode,
                patientFirstName,
                patientLastName,
                dobAsTimestamp);
    }

    /**
     * Sends a one-element list to SGP. An empty result throws SgpPatientCreationException;
     * otherwise the first element is taken as the saved patient, which the caller pairs with the
     * PMI record.
     */
    private SgpPatientTO savePatientInSgp(String url, String sgpToken, SgpPatientTO newPatient) {
        LOGGER.info("Saving patient in SGP : {}", newPatient.userRef);
        List<SgpPatientTO> savedPatients = sgpPatientService.savePatient(
                url, sgpToken, Collections.singletonList(newPatient));

        if (savedPatients.isEmpty()) {
            throw new SgpPatientCreationException(
                    "Could not save new patient(s) in SGP for client id " + newPatient.sgpcltId);
        }

        LOGGER.info("Patient {} saved in SGP successfully!", newPatient.userRef);
        return savedPatients.get(0);
    }

    /**
     * Unchecked, so the create paths can raise it without declaring it in the service interface's
     * signatures.
     */
    public static class SgpPatientCreationException extends RuntimeException {
        public SgpPatientCreationException(String message) {
            super(message);
        }

        public SgpPatientCreationException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
