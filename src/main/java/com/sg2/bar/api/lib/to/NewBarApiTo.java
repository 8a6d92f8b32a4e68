package com.sg2.bar.api.lib.to;

import java.util.List;

/**
 * Body of POST /bars/legacy: a legacy run for the token's client and user. JSON names are the
 * field names.
 */
public class NewBarApiTo {

    public int version;
    public String sequencer;
    public long client_id;
    public long user_id;
    public String user_ref;
    /**
     * Set for the run as a whole; each analysis also carries its own pairend.
     */
    public boolean pairend;
    public List<NewBarAnalysisApiTo> analyses;
}
