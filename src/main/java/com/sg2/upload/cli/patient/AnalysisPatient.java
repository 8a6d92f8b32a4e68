package com.sg2.upload.cli.patient;

/**
 * The patient of a legacy analysis, keyed by user_ref: its names from the run JSON and whether it
 * already exists in SGP (then user_sgpppi is its SGP id).
 */
public class AnalysisPatient {

    public String user_ref;
    public String patient_first_name;
    public String patient_last_name;
    public boolean exists;
    /**
     * A primitive, so it defaults to 0 while exists is false.
     */
    public long user_sgpppi;
}
