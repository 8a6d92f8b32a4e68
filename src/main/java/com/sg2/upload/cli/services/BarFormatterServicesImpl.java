/*
 * Reads the created run JSON into BarApiTo and maps it to an UploadBarTo. Each analysis gets file
 * entries carrying the file name, id and auth key for r1 and, when present, r2. The string
 * overload then treats those file names as local paths and sums their sizes against the limit. The
 * BarApiTo overload only maps and never checks sizes.
 */
package com.sg2.upload.cli.services;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sg2.bar.api.lib.to.BarAnalysisApiTo;
import com.sg2.bar.api.lib.to.BarAnalysisFastQFilesApiTo;
import com.sg2.bar.api.lib.to.BarAnalysisFilesApiTo;
import com.sg2.bar.api.lib.to.BarApiTo;
import com.sg2.commons.lib.exceptions.SGEx_InternalError;
import com.sg2.upload.api.lib.to.UploadBarAnalysisFilesTo;
import com.sg2.upload.api.lib.to.UploadBarAnalysisTo;
import com.sg2.upload.api.lib.to.UploadBarTo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class BarFormatterServicesImpl implements BarFormatterServices {
    private static final Logger logger = LoggerFactory.getLogger(BarFormatterServicesImpl.class);

    /**
     * The created run carries more fields than BarApiTo declares (refs, kit, sizes...), so unknown
     * properties are ignored.
     */
    private static final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Checked, so callers must handle the over-limit case. The message carries both byte counts.
     */
    public static class SG_UploadLimitExceededException extends Exception {
        public SG_UploadLimitExceededException(String message) {
            super(message);
        }
    }

    @Override
    public UploadBarTo createJsonForUpload(String barCreated, long uploadLimitBytes) throws SG_UploadLimitExceededException {
        BarApiTo barTo;
        try {
            // A parse failure logs the whole created run JSON and throws the unchecked
            // SGEx_InternalError.
            barTo = mapper.readValue(barCreated, BarApiTo.class);
        } catch (IOException e) {
            SGEx_InternalError ex = new SGEx_InternalError("Could not read the created run", e);
            logger.error(ex.code + " - Could not read the created run : {}", barCreated);
            throw ex;
        }
        // The mapping runs first, so the sizes are taken from exactly the file entries that are
        // returned.
        UploadBarTo uploadBar = createJsonForUpload(barTo);

        // Sizes of the local files, r2 included when set; a missing file counts 0.
        long totalUploadSize = uploadBar.analyses.stream()
                .flatMap(a -> a.files.stream())
                .mapToLong(f -> new File(f.r1).length() + (f.r2 == null || f.r2.isEmpty() ? 0 : new File(f.r2).length()))
                .sum();
        logger.info("BAR {} total file size: {}, upload limit: {}", uploadBar.id, totalUploadSize, uploadLimitBytes);

        // Only a strictly larger total fails: with a limit of 5000, a total of 5000 passes and
        // 5001 throws.
        if (totalUploadSize > uploadLimitBytes) {
            throw new SG_UploadLimitExceededException("Total upload size of " + totalUploadSize + " (bytes) exceeds limit of " + uploadLimitBytes + " (bytes)");
        }
        return uploadBar;
    }

    /**
     * FASTQ lanes take precedence over BAM files, as when files are prepared for upload; a BAM
     * file becomes an r1-only entry of a single-end analysis.
     */
    @Override
    public UploadBarTo createJsonForUpload(BarApiTo barTo) {
        UploadBarTo uploadBar = new UploadBarTo();
        uploadBar.id = barTo.id;
        uploadBar.client_id = barTo.client_id;
        uploadBar.analyses = new ArrayList<>();

        for (BarAnalysisApiTo analysis : barTo.analyses) {
            UploadBarAnalysisTo uploadAnalysis = new UploadBarAnalysisTo();
            uploadAnalysis.id = analysis.id;
            uploadAnalysis.files = new ArrayList<>();
            // Pairing is copied only for FASTQ analyses, so BAM analyses keep the
            // UploadBarAnalysisTo default. An analysis with neither list is still added, with no
            // files.
            if (analysis.fastqFiles != null) {
                uploadAnalysis.pairend = analysis.pairend;
                for (BarAnalysisFastQFilesApiTo fastq : analysis.fastqFiles) {
                    // A FASTQ entry with a null r2 becomes an r1-only entry, the same shape as a
                    // BAM file.
                    uploadAnalysis.files.add(toUploadFiles(fastq.r1, fastq.r2));
                }
            } else if (analysis.bamFiles != null) {
                for (BarAnalysisFilesApiTo bam : analysis.bamFiles) {
                    uploadAnalysis.files.add(toUploadFiles(bam, null));
                }
            }
            uploadBar.analyses.add(uploadAnalysis);
        }
        return uploadBar;
    }

    /**
     * When r2 is null, the r2 fields stay at their defaults.
     */
    private static UploadBarAnalysisFilesTo toUploadFiles(BarAnalysisFilesApiTo r1, BarAnalysisFilesApiTo r2) {
        UploadBarAnalysisFilesTo files = new UploadBarAnalysisFilesTo();
        files.r1 = r1.file_name;
        files.r1_ficid = r1.id;
        files.r1_authkey = r1.auth_key;
        if (r2 != null) {
            files.r2 = r2.file_name;
            files.r2_ficid = r2.id;
            files.r2_authkey = r2.auth_key;
        }
        return files;
    }
}
