/*
 * Builds the patient map for LegacyPatientService from one SGP lookup per reference and prints the
 * BAR id it returns for each. queryDetails instead prints, as one JSON line, whatever the BAR API
 * returns for the references. Both use the client data of the current account.
 */
package com.sg2.upload.cli.patient;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sg2.bar.api.lib.to.PatientTo;
import com.sg2.upload.cli.account.AccountManager;
import com.sg2.upload.cli.services.BarApiServices;
import com.sg2.upload.cli.services.sgp.SgpServices;
import com.sg2.upload.cli.services.sgp.to.SgpPatientTO;
import com.sg2.upload.cli.to.LocalClientData;
import com.sg2.upload.cli.tools.ClientLogger;

import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Looks the references up in SGP and saves them through the legacy patient service, which creates
 * what SGP or the BAR API lacks; the listing reads the BAR API.
 */
@Singleton
public class PatientServiceImpl implements PatientService {
    private final AccountManager accountManager;
    private final SgpServices sgpServices;
    private final LegacyPatientService legacyPatientService;
    private final BarApiServices barApiServices;
    private final ObjectMapper mapper = new ObjectMapper();

    @Inject
    public PatientServiceImpl(AccountManager accountManager, SgpServices sgpServices, LegacyPatientService legacyPatientService, BarApiServices barApiServices) {
        this.accountManager = accountManager;
        this.sgpServices = sgpServices;
        this.legacyPatientService = legacyPatientService;
        this.barApiServices = barApiServices;
    }

    @Override
    public void create(List<String> patientRefs, ClientLogger out) {
        LocalClientData clientData = accountManager.currentAccount().clientData;
        // The SGP cookie is fetched once, reused for every lookup, and passed on to save so the
        // batch creation uses the same session.
        String sgpCookie = sgpServices.getValidSgpToken(clientData);
        // Insertion order follows the input list. A duplicate ref collapses into one entry, and
        // the later lookup replaces the earlier one.
        Map<String, AnalysisPatient> patients = new LinkedHashMap<>();
        for (String ref : patientRefs) {
            AnalysisPatient patient = new AnalysisPatient();
            patient.user_ref = ref;
            SgpPatientTO known = sgpServices.getPatientInfo(clientData.url_sgp, sgpCookie, ref);
            // A null answer means SGP does not know the ref, so the patient stays exists=false
            // with no SGP id and save creates it in SGP.
            patient.exists = known != null;
            if (known != null) {
                patient.user_sgpppi = known.id;
            }
            patients.put(ref, patient);
        }
        Map<String, Long> barIds = legacyPatientService.save(clientData, sgpCookie, patients);
        // Refs that SGP could not save are absent from barIds, so they print nothing. The print
        // order is that of the returned map.
        barIds.forEach((ref, id) -> out.info("Patient " + ref + " has id " + id));
    }

    @Override
    public void queryDetails(List<String> patientRefs, ClientLogger out) {
        List<PatientTo> patients = barApiServices.getPatients(accountManager.currentAccount().clientData, patientRefs);
        try {
            // A serialization failure is rethrown unchecked, so the command fails instead of
            // printing partial output.
            out.info(mapper.writeValueAsString(patients));
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }
}
