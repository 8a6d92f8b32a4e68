/*
 * Declares the operations on batch analyses for an NGS run: creating a batch, adding analyses to
 * it, starting it, creating an analysis group and looking up an analysis id by group. Every method
 * can throw the checked AnalysisMgmtServiceImpl.AnalysisMgmtServiceException.
 */
package com.sg2.upload.cli.gen2.services;

import com.sg2.upload.cli.gen2.domain.Analysis;
import com.sg2.upload.cli.gen2.domain.BatchAnalysis;
import com.sg2.upload.cli.gen2.domain.Group;
import com.sg2.upload.cli.gen2.domain.NgsRun;

import java.util.List;
import java.util.Map;

public interface AnalysisMgmtService {

    BatchAnalysis createBatchAnalysis(NgsRun ngsRun) throws AnalysisMgmtServiceImpl.AnalysisMgmtServiceException;
    /**
     * Both maps are keyed by Long ids, one giving product ids and the other sampleBdsNumbers
     * strings.
     */
    List<Analysis> addAnalyses(BatchAnalysis batchAnalysis, Map<Long, Long> sampleProductIds, Map<Long, String> sampleBdsNumbers) throws AnalysisMgmtServiceImpl.AnalysisMgmtServiceException;
    /**
     * Here the pipeline parameter map has String keys, unlike the Long keys taken by addAnalyses.
     */
    void startBatchAnalysis(BatchAnalysis batchAnalysis, Map<String, String> pipelineParameters) throws AnalysisMgmtServiceImpl.AnalysisMgmtServiceException;
    void createAnalysisGroup(Group group) throws AnalysisMgmtServiceImpl.AnalysisMgmtServiceException;
    Long getRelevantAnalysisIdByGroupId(Long groupId) throws AnalysisMgmtServiceImpl.AnalysisMgmtServiceException;

}
