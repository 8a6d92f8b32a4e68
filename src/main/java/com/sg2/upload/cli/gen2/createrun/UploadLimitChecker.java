/*
 * Checks a legacy BAR's total file size against a byte limit and throws
 * PlatformUploadLimitExceededException when the total is larger. The limit is
 * ENHANCED_EXOME_UPLOAD_LIMIT_IN_BYTES if any analysis has a pipeline ID in
 * ENHANCED_EXOME_PIPELINE_IDS, and UPLOAD_LIMIT_IN_BYTES otherwise.
 */
package com.sg2.upload.cli.gen2.createrun;

import com.sg2.upload.cli.gen2.domain.BarLegacy;
import com.sg2.upload.cli.gen2.domain.BarLegacyAnalysis;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadLimitChecker {

  public static final long UPLOAD_LIMIT_IN_BYTES = 450_971_566_080L;

  //upload_limit = 512 GiB in bytes
  public static final long ENHANCED_EXOME_UPLOAD_LIMIT_IN_BYTES = 549_755_813_888L;

  private static final Set<Long> ENHANCED_EXOME_PIPELINE_IDS = new HashSet<>(
    Arrays.asList(8237L, 8438L)
  );

  private static final Logger logger = LoggerFactory.getLogger(UploadLimitChecker.class);

  private UploadLimitChecker() {
    throw new IllegalStateException("Utility class");
  }

  public static void checkUploadLimit(BarLegacy barLegacy) {
    long totalUploadSize = barLegacy.getTotalFileSize();

    long uploadLimit = computeUploadLimitBytes(barLegacy);

    logger.info("BAR total file size: {}", totalUploadSize);
    logger.info("Authorized upload limit: {}", uploadLimit);

    // The test is strict, so a total exactly equal to the limit passes: with an enhanced-exome
    // pipeline, 549,755,813,888 bytes is allowed and one byte more throws.
    boolean isLimitExceeded = totalUploadSize > uploadLimit;
    if (isLimitExceeded) {
      logger.info("UPLOAD LIMIT EXCEEDED: {}", totalUploadSize);
      throw new PlatformUploadLimitExceededException(totalUploadSize, uploadLimit);
    } else {
      logger.info("Upload LIMIT WITHIN BOUNDS: {}", totalUploadSize);
    }
  }

  /**
   * Returns at the first analysis whose sgaPipId is 8237 or 8438. A null BAR, a null analyses
   * list, null entries and null IDs are skipped, and any exception during the scan also gives the
   * default limit.
   */
  private static long computeUploadLimitBytes(BarLegacy barLegacy) {
    try {
      if (barLegacy != null && barLegacy.analyses != null) {
        for (BarLegacyAnalysis analysis : barLegacy.analyses) {
          if (
              analysis != null &&
              analysis.sgaPipId != null &&
              ENHANCED_EXOME_PIPELINE_IDS.contains(analysis.sgaPipId)
          ) {
            return ENHANCED_EXOME_UPLOAD_LIMIT_IN_BYTES;
          }
        }
      }
    } catch (Exception e) {
      return UPLOAD_LIMIT_IN_BYTES;
    }

    return UPLOAD_LIMIT_IN_BYTES;
  }

  public static class PlatformUploadLimitExceededException extends RuntimeException {

    public PlatformUploadLimitExceededException(long uploadSizeBytes, long uploadLimitBytes) {
      super(
        "Total upload size " +
        "of " +
        uploadSizeBytes +
        " (bytes) exceeds limit of " +
        uploadLimitBytes +
        " (bytes)"
      );
    }
  }

}
