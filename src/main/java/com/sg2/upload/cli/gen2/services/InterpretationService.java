package com.sg2.upload.cli.gen2.services;

import com.sg2.upload.cli.gen2.domain.InterpretationMetadataResult;

/**
 * Interface to fetch analysis for interpretation purposes.
 */
public interface InterpretationService {
    /**
     * Find analysis and related information for a given interpretation order ID.
     * @param orderId the interpretation order id
     * @return an instance of InterpretationMetadataResult containing the analysis data
     */
    InterpretationMetadataResult findAnalysisByOrderId(Long orderId) throws Exception;
}
