package com.sg2.upload.cli.to;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A run in the legacy JSON form ({"v":1,...}) given to 'new -j' for Core services.
 */
public class Bar {

    /**
     * Format version of the legacy JSON; 1 in the form this class reads.
     */
    @JsonProperty("v")
    public int version;

    @JsonProperty("user_ref")
    public String user_ref;

    /**
     * Sequencer code.
     */
    @JsonProperty("sequencer")
    public String sequencer;

    @JsonProperty("pairend")
    public boolean pairend;

    /**
     * The analyses of the run, each carrying its own files per lane.
     */
    @JsonProperty("analyses")
    public List<BarAnalysis> analyses;
}
