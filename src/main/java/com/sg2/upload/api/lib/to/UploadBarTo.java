package com.sg2.upload.api.lib.to;

import java.util.List;

/**
 * A legacy run ready for upload, as stored in the local upload file: the run and client ids, the
 * files of each analysis with their upload ids and keys, and the Upload API to send them to. JSON
 * names are the field names.
 */
public class UploadBarTo {

    public long id;
    public long client_id;
    public List<UploadBarAnalysisTo> analyses;
    /**
     * Stored with each run, so different runs can go to different Upload APIs.
     */
    public String uploadApiUrl;
}
