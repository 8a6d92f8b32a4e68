package com.sg2.upload.cli.gen2.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A result file together with the analysis it belongs to; null for files of the batch itself.
 * Written as JSON for 'file -l', with "name" from getName and "analysisId".
 */
public class FileContainerWithAnalysisId extends FileContainer {

    @JsonProperty("analysisId")
    public Long analysisId;

    /**
     * Leaves analysisId null, as for files of the batch itself.
     */
    public FileContainerWithAnalysisId(FileContainer fileContainer) {
        super(fileContainer);
    }

    public FileContainerWithAnalysisId(FileContainer fileContainer, Long analysisId) {
        super(fileContainer);
        this.analysisId = analysisId;
    }

    public Long getId() {
        return id;
    }

    public Long getAnalysisId() {
        return analysisId;
    }
}
