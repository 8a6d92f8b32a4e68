package com.sg2.upload.cli.to;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One lane of a legacy analysis: local paths of read 1 and, when paired, read 2.
 */
public class BarAnalysisFiles {

    /**
     * Local path as written in the JSON; both reads of a lane share one entry.
     */
    @JsonProperty("r1")
    public String r1;

    @JsonProperty("r2")
    public String r2;
}
