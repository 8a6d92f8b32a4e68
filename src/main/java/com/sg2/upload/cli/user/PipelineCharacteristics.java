package com.sg2.upload.cli.user;

/**
 * A pipeline of the client, flattened for listing.
 */
public class PipelineCharacteristics {
    public long pipelineId;
    public String pipelineName;
    public String analysisTypeCode;
    /**
     * Both the id and the code of the analysis type are kept for listing.
     */
    public long analysisTypeID;
    public String kitCode;
    public long sequencerId;
    public String sequencerCode;
    public String experimentTypeCode;
    public boolean isPaired;
}
