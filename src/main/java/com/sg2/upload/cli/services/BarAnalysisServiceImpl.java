/*
 * Turns a JSON description of a sequencing run, with its analyses and read files, into a request
 * to the BAR API and returns the id that API gives back. First the JSON is parsed and every
 * referenced file is checked on disk. Then each analysis patient is looked up in SGP, using the
 * URL from the token and a cookie obtained for the client data. The legacy patient service saves
 * the patients and maps each user reference to a patient id. Finally the run, analysis and file
 * fields are copied into the API transfer objects, with file sizes read from disk, before the BAR
 * is created.
 */
package com.sg2.upload.cli.services;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sg2.bar.api.lib.to.NewBarAnalysisApiTo;
import com.sg2.bar.api.lib.to.NewBarAnalysisFilesApiTo;
import com.sg2.bar.api.lib.to.NewBarApiTo;
import com.sg2.commons.lib.exceptions.SGEx_BadRequest;
import com.sg2.commons.lib.exceptions.SGEx_NotFound;
import com.sg2.commons.lib.exceptions.SGEx_UnprocessableRequest;
import com.sg2.upload.cli.createbar.CreateBarServiceImpl;
import com.sg2.upload.cli.gen2.security.TokenInfo;
import com.sg2.upload.cli.gen2.security.TokenProvider;
import com.sg2.upload.cli.patient.AnalysisPatient;
import com.sg2.upload.cli.patient.LegacyPatientService;
import com.sg2.upload.cli.services.sgp.SgpServices;
import com.sg2.upload.cli.services.sgp.to.SgpPatientTO;
import com.sg2.upload.cli.to.Bar;
import com.sg2.upload.cli.to.BarAnalysis;
import com.sg2.upload.cli.to.BarAnalysisFiles;
import com.sg2.upload.cli.to.LocalClientData;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BarAnalysisServiceImpl implements BarAnalysisService {
    private static final Logger logger = LoggerFactory.getLogger(BarAnalysisServiceImpl.class);
    private static final long SIZE_THRESHOLD = 1024;

    private final SgpServices ddm_sgp_patient_services;
    private final LegacyPatientService patient_services;
    private final BarApiServices bar_api_services;
    private final ClientLocalDataServices clientLocalDataServices;
    private final TokenProvider tokenProvider;

    @Inject
    public BarAnalysisServiceImpl(final SgpServices ddm_sgp_patient_services, final LegacyPatientService patient_services, final BarApiServices bar_api_services, final ClientLocalDataServices clientLocalDataServices, final TokenProvider tokenProvider){

        this.ddm_sgp_patient_services = ddm_sgp_patient_services;
        this.patient_services = patient_services;
        this.bar_api_services = bar_api_services;
        this.clientLocalDataServices = clientLocalDataServices;
        this.tokenProvider = tokenProvider;

    }
    /**
     * This overload uses the client data held locally by clientLocalDataServices.
     */
    @Override
    public String create(final String json) throws CreateBarServiceImpl.NamingConventionException {
        return create(json, clientLocalDataServices.get());
    }

    @Override
    public String create(final String json, final LocalClientData clientData) throws CreateBarServiceImpl.NamingConventionException {
        final Bar bar;
        try {
            // Unknown JSON properties are ignored, so extra fields do not fail parsing, but
            // malformed JSON or mismatched types still raise an IOException, which becomes a
            // bad-request exception.
            final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            bar = mapper.readValue(json, Bar.class);
        } catch (final IOException e) {
            logger.error("Error, JSON file is incorrect: ", e);
            throw new SGEx_BadRequest("JSON file is incorrect", "Could not parsePipelineListFromJson the JSON file containing analysis");
        }
        // Every file is validated before the token or any remote service is used, so one bad file
        // stops the request before anything is sent.
        checksValidBar(bar);

        // get required data from token
        final TokenInfo tokenInfo = tokenProvider.getTokenInfo();

        final long client_id = tokenInfo.getClientId();
        final long user_id = tokenInfo.getUserId();
        final String url_sgp = tokenInfo.getUrl_sgp();
        // The SGP cookie is obtained once and reused for every patient lookup and for saving the
        // patients.
        final String ddm_sgp_cookie = ddm_sgp_patient_services.getValidSgpToken(clientData);

        // Patient references
        final Map<String, AnalysisPatient> patients = new HashMap<>();

        //Retrieve patients information, checkup in DB if they have already been saved and save them in DB if not.
        for (final BarAnalysis bar_analysis : bar.analyses){
            final AnalysisPatient analysis_patient = new AnalysisPatient();
            analysis_patient.user_ref = bar_analysis.user_ref;
            analysis_patient.patient_first_name = bar_analysis.patient_first_name;
            analysis_patient.patient_last_name = bar_analysis.patient_last_name;
            final SgpPatientTO patient_info;
            // A patient counts as existing only when SGP returns a non-null record; a null result
            // and SGEx_NotFound both leave exists false and user_sgpppi unset.
            try {
                patient_info = ddm_sgp_patient_services.getPatientInfo(url_sgp, ddm_sgp_cookie, bar_analysis.user_ref);
                analysis_patient.exists = false;
                if (patient_info != null) {
                    analysis_patient.user_sgpppi = patient_info.id;
                    analysis_patient.exists = true;
                }
            } catch (final SGEx_NotFound nf){
                analysis_patient.exists = false;
            }
            // The map is keyed by user_ref, so two analyses with the same reference keep only the
            // patient built last.
            patients.put(bar_analysis.user_ref, analysis_patient);
        }

        // The map returned here links each user_ref to a patient id that the loop below reads
        // back; a reference missing from it gives a null patient_id.
        final Map<String,Long> patients_ref_ids = patient_services.save(clientData, ddm_sgp_cookie, patients);

        final NewBarApiTo bar_api_to = new NewBarApiTo();
        bar_api_to.sequencer = bar.sequencer;
        bar_api_to.client_id = client_id;
        bar_api_to.pairend = bar.pairend;
        bar_api_to.user_id = user_id;
        bar_api_to.user_ref = bar.user_ref;
        bar_api_to.version = bar.version;

        for (final BarAnalysis bar_ana : bar.analyses){
            // The list is created lazily inside the loop, so a run with no analyses is sent with
            // analyses left null rather than empty.
            if (bar_api_to.analyses == null)
                bar_api_to.analyses = new ArrayList<>(bar.analyses.size());
            final NewBarAnalysisApiTo bar_ana_api_to = new NewBarAnalysisApiTo();
            bar_ana_api_to.kit = bar_ana.kit;
            bar_ana_api_to.mid = bar_ana.mid;
            bar_ana_api_to.pairend = bar_ana.pairend;
            bar_ana_api_to.analysis_type = bar_ana.analysis_type;
            bar_ana_api_to.experiment_type = bar_ana.experiment_type;
            bar_ana_api_to.patient_id = patients_ref_ids.get(bar_ana.user_ref);
            bar_ana_api_to.user_ref = bar_ana.user_ref;

            for (final BarAnalysisFiles bar_ana_files : bar_ana.files){
                // Likewise, an analysis with no files is sent with files left null.
                if (bar_ana_api_to.files == null)
                    bar_ana_api_to.files = new ArrayList<>(bar_ana.files.size());
                final NewBarAnalysisFilesApiTo bar_ana_files_api_to = new NewBarAnalysisFilesApiTo();
                bar_ana_files_api_to.r1 = bar_ana_files.r1;
                // r2 and its size are copied only for paired-end analyses; this uses the same
                // pairend flag that decided whether r2 was validated.
                if (bar_ana_api_to.pairend ) {
                    bar_ana_files_api_to.r2 = bar_ana_files.r2;
                }
                // File.length() would return 0 for a missing file, but checksValidFile has already
                // required r1 to be an existing regular file.
                bar_ana_files_api_to.r1_size = new File(bar_ana_files.r1).length();

                if (bar_ana_api_to.pairend ) {
                    bar_ana_files_api_to.r2_size = new File(bar_ana_files.r2).length();
                }
                bar_ana_api_to.files.add(bar_ana_files_api_to);
            }
            bar_api_to.analyses.add(bar_ana_api_to);
        }

        return bar_api_services.createBar(bar_api_to, clientData);
    }

    /**
     * Validation stops at the first failing file; the exception carries that file's path.
     */
    private void checksValidBar(final Bar bar) throws CreateBarServiceImpl.NamingConventionException {
        for (final BarAnalysis ana : bar.analyses){
            checksValidAnalysis(ana);
        }
    }

    private void checksValidAnalysis(final BarAnalysis ana) throws CreateBarServiceImpl.NamingConventionException {
        for (final BarAnalysisFiles anaFile : ana.files){
            checksValidFile(anaFile.r1);
            // For single-end analyses r2 is never checked, so it may be absent or point anywhere.
            if (ana.pairend)
                checksValidFile(anaFile.r2);
        }
    }

    /**
     * Checks run in order: naming convention, existence as a regular file, extension, then
     * content; the first failure throws.
     */
    static void checksValidFile(final String file) throws CreateBarServiceImpl.NamingConventionException {
        CreateBarServiceImpl.verifyNamingConvention(new ArrayList<>(Collections.singleton(file)));

        final File f = new File(file);

        if (!f.isFile())
            throw new SGEx_UnprocessableRequest("The file " + file + " passed in parameters does not exists");

        // Only the suffix is tested: for example "s1.fq.gz" and "s1.fastq.gz" pass, and so does
        // any name ending in "bam", while "s1.fastq" fails.
        if (!isBamOrFastqGz(file))
            throw new SGEx_UnprocessableRequest("The file " + file + " passed in parameters is not a fastq.gz");

        if (isEmpty(f))
            throw new SGEx_UnprocessableRequest("The file " + file + " is empty or may be malformed");
    }

    static boolean isBamOrFastqGz(final String fileName){
        return fileName.endsWith("fastq.gz") || fileName.endsWith("bam") || fileName.endsWith("fq.gz");
    }

    static boolean isEmpty(final File fastqFile){

        // Files of 1024 bytes or more are never opened and count as non-empty; only smaller files
        // get their first decompressed byte checked for the '@' that opens a FASTQ record, or the
        // 'B' that opens a BAM file.
        final byte aroba = (byte) '@';
        if (fastqFile.length() < SIZE_THRESHOLD){
            try (final GZIPInputStream in = new GZIPInputStream(new FileInputStream(fastqFile)))
            {
                // The buffer is sized from the compressed length, at most 1023 bytes. A single
                // read may fill only part of it, but only the first byte is inspected.
                final byte[] buffer = new byte[(int) fastqFile.length()];
                final int count = in.read(buffer);
                if (count > 0) {
                    // For example, a 40-byte gzip file whose content starts with "@SEQ" gives
                    // count > 0 and buffer[0] == '@', so the method returns false and the file is
                    // accepted.
                    return buffer[0] != (fastqFile.getName().endsWith("bam") ? (byte) 'B' : aroba);
                } else {
                    return true;
                }
            } catch (final IOException e){
                // A small file that cannot be opened or is not valid gzip is logged and treated as
                // empty, so checksValidFile rejects it.
                logger.error("Couldn't unzip {}. Reason: {}", fastqFile, e.getMessage());
                return true;
            }
        }
        return false;
    }
}
