package com.sg2.bar.api.lib.to;

import java.util.List;

/**
 * One analysis of a new legacy run. patient_id is the BAR patient of user_ref, null when none was
 * saved.
 */
public class NewBarAnalysisApiTo {

    public String user_ref;
    /**
     * A Long rather than a long, so a missing patient is sent as null, not 0.
     */
    public Long patient_id;
    public String mid;
    public String kit;
    public String analysis_type;
    public String experiment_type;
    public boolean pairend;
    public List<NewBarAnalysisFilesApiTo> files;
}
