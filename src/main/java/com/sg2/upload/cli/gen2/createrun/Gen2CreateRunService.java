/*
 * Declares one operation that creates a run from an ADE request, the input BAR JSON and a console,
 * returning a long and passing on I/O, analysis management and genomic data service failures.
 */
package com.sg2.upload.cli.gen2.createrun;

import com.sg2.upload.cli.ade.protocol.AdeRequest;
import com.sg2.upload.cli.gen2.services.AnalysisMgmtServiceImpl;
import com.sg2.upload.cli.gen2.services.GenomicDataServiceImpl;
import com.sg2.upload.cli.tools.Console;

import java.io.IOException;

public interface Gen2CreateRunService {
    public abstract long create(AdeRequest adeRequestObj, String inputBarJson, Console console)
        throws IOException, AnalysisMgmtServiceImpl.AnalysisMgmtServiceException, GenomicDataServiceImpl.GenomicDataServiceException;
}
