package com.sg2.upload.cli.gen2.services;

import com.sg2.upload.cli.gen2.domain.SgacltPipeline;

import java.util.List;

/**
 * The client's pipelines, from the accounts service.
 */
public interface AccountService {
    List<SgacltPipeline> loadClientPipelines(Long clientId);

    /**
     * SgacltPipeline.parsePipelineFromJson returns null when the pipeline is not enabled for the
     * client.
     */
    SgacltPipeline loadClientPipeline(Long clientId, Long pipelineId);
}
