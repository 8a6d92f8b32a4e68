package com.sg2.upload.api.lib.to;

import java.util.List;

/**
 * One analysis of a run to upload. With pairend set, each files entry also has an r2.
 */
public class UploadBarAnalysisTo {

    public long id;
    public boolean pairend;
    /**
     * One entry per lane; each entry needs an r2 when pairend is true.
     */
    public List<UploadBarAnalysisFilesTo> files;
}
