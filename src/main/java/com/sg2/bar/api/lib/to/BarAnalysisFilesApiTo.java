package com.sg2.bar.api.lib.to;

/**
 * A file of a run. file_name is the path the file was registered with at creation; enc_key and
 * file_server_ref stay null until the file is prepared for upload; auth_key is the per-file token
 * the Upload API expects.
 */
public class BarAnalysisFilesApiTo {

    public long id;
    public String file_name;
    /**
     * Test for null before encrypting, because an unprepared file has no key yet.
     */
    public String enc_key;
    public String file_server_ref;
    public String auth_key;
}
