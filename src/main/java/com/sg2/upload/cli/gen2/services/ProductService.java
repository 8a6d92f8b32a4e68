/*
 * Catalogue lookups. The four load methods return whole lists of each kind of component. The two
 * get methods each return one pipeline, found either by its id or by the ids of its sequencer,
 * analysis type, experiment type and kit.
 */
package com.sg2.upload.cli.gen2.services;

import com.sg2.upload.cli.gen2.domain.ExperimentType;
import com.sg2.upload.cli.gen2.domain.Kit;
import com.sg2.upload.cli.gen2.domain.Pipeline;
import com.sg2.upload.cli.gen2.domain.Sequencer;

import java.util.List;

/**
 * The product catalogue: pipelines and what they are made of.
 */
public interface ProductService {
    List<Pipeline> loadPipelines();

    List<Sequencer> loadSequencers();

    List<ExperimentType> loadExperimentTypes();

    List<Kit> loadKits();

    Pipeline getPipelineByComponentIds(Long sequencerId, Long analysisTypeId, Long experimentTypeId, Long kitId);

    Pipeline getPipelineById(Long pipelineId);
}
