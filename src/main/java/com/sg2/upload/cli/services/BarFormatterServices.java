package com.sg2.upload.cli.services;

import com.sg2.bar.api.lib.to.BarApiTo;
import com.sg2.upload.api.lib.to.UploadBarTo;

/**
 * Turns a run created on the BAR API into the local upload record (upload_bar_<id>.json). The
 * record's uploadApiUrl is left for the caller to set.
 */
public interface BarFormatterServices {
    /**
     * @param barCreated the created run as JSON, as returned by BarAnalysisService.create
     * @param uploadLimitBytes the most bytes the run's local files may add up to
     */
    UploadBarTo createJsonForUpload(String barCreated, long uploadLimitBytes) throws BarFormatterServicesImpl.SG_UploadLimitExceededException;

    UploadBarTo createJsonForUpload(BarApiTo barTo);
}
