/*
 * Resolves each reference of a run to a BAR patient id in three passes over the caller's map. The
 * first pass saves the patients missing from SGP in one batch. The second fetches the BAR patients
 * already linked to the SGP ids. The third creates a BAR patient for each SGP id with no BAR
 * match. The AnalysisPatient objects are changed in place (exists, user_sgpppi), so the caller's
 * map holds the SGP ids afterwards. References SGP could not save are left out of the returned
 * map.
 */
package com.sg2.upload.cli.patient;

import com.sg2.bar.api.lib.to.PatientTo;
import com.sg2.upload.cli.gen2.security.TokenInfo;
import com.sg2.upload.cli.gen2.security.TokenProvider;
import com.sg2.upload.cli.services.BarApiServices;
import com.sg2.upload.cli.services.sgp.SgpServices;
import com.sg2.upload.cli.services.sgp.to.SgpPatientTO;
import com.sg2.upload.cli.to.LocalClientData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A BAR patient is linked to its SGP patient by personalInformationId (the SGP patient id).
 * Patients missing from SGP are created there first, then every patient the BAR API does not know
 * yet is created on it.
 */
@Singleton
public class LegacyPatientServiceImpl implements LegacyPatientService {
    private static final Logger logger = LoggerFactory.getLogger(LegacyPatientServiceImpl.class);

    /**
     * SGP gender code for an unknown gender, the legacy JSON has none.
     */
    private static final long UNKNOWN_GENDER = 311000L;

    private final SgpServices sgpServices;
    private final BarApiServices barApiServices;
    private final TokenProvider tokenProvider;

    @Inject
    public LegacyPatientServiceImpl(SgpServices sgpServices, BarApiServices barApiServices, TokenProvider tokenProvider) {
        this.sgpServices = sgpServices;
        this.barApiServices = barApiServices;
        this.tokenProvider = tokenProvider;
    }

    @Override
    public Map<String, Long> save(LocalClientData clientData, String sgpCookie, Map<String, AnalysisPatient> patients) {
        // The token supplies both the client id stamped on new SGP patients and the SGP address
        // used for the batch save.
        TokenInfo tokenInfo = tokenProvider.getTokenInfo();

        // One SGP call for all new patients; id 0 lets SGP choose the id. No call for an empty list.
        List<SgpPatientTO> newSgpPatients = patients.values().stream()
                .filter(p -> !p.exists)
                .map(p -> new SgpPatientTO(0L, p.user_ref, tokenInfo.getClientId(), UNKNOWN_GENDER, p.patient_first_name, p.patient_last_name, null))
                .collect(Collectors.toList());
        // Saved patients are matched back by userRef, and a returned ref that is not in the map is
        // ignored. A patient whose ref does not come back keeps exists false, and the last loop
        // skips it.
        for (SgpPatientTO saved : sgpServices.savePatient(tokenInfo.getUrl_sgp(), sgpCookie, newSgpPatients)) {
            AnalysisPatient patient = patients.get(saved.userRef);
            if (patient != null) {
                patient.user_sgpppi = saved.id;
                patient.exists = true;
            }
        }

        // SGP ids are sent as strings. When no patient exists in SGP, the list is empty and the
        // BAR lookup is skipped entirely.
        List<String> personalInformationIds = patients.values().stream()
                .filter(p -> p.exists)
                .map(p -> String.valueOf(p.user_sgpppi))
                .collect(Collectors.toList());
        // Keyed by SGP id rather than by ref, so two refs that share one SGP patient resolve to
        // the same BAR patient.
        Map<Long, Long> barIdBySgpId = new HashMap<>();
        if (!personalInformationIds.isEmpty()) {
            for (PatientTo known : barApiServices.getPatients(clientData, personalInformationIds)) {
                barIdBySgpId.put(known.personalInformationId, known.id);
            }
        }

        Map<String, Long> barIdByRef = new HashMap<>();
        for (Map.Entry<String, AnalysisPatient> entry : patients.entrySet()) {
            AnalysisPatient patient = entry.getValue();
            if (!patient.exists) {
                logger.warn("Patient {} could not be saved in SGP, the analysis gets no patient", entry.getKey());
                continue;
            }
            Long barId = barIdBySgpId.get(patient.user_sgpppi);
            if (barId == null) {
                PatientTo newPatient = new PatientTo();
                newPatient.personalInformationId = patient.user_sgpppi;
                newPatient.user_ref = patient.user_ref;
                barId = barApiServices.createPatient(clientData, newPatient).id;
                // Recording the new id makes a later ref with the same SGP id reuse this patient.
                // For example, refs "A" and "B" both on SGP id 42, with no BAR match, give one
                // createPatient call, and both map to its id.
                barIdBySgpId.put(patient.user_sgpppi, barId);
                logger.info("Patient {} created on the BAR API with id {}", entry.getKey(), barId);
            }
            barIdByRef.put(entry.getKey(), barId);
        }
        return barIdByRef;
    }
}
