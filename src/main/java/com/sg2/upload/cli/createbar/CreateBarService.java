package com.sg2.upload.cli.createbar;

import com.sg2.upload.cli.services.BarFormatterServicesImpl;
import com.sg2.upload.cli.tools.Console;

import java.io.IOException;

/**
 * Creates a run on the core path from its JSON and returns its id.
 */
public interface CreateBarService {
    /**
     * Each failure kind has its own exception type, so callers can report them apart.
     */
    long create(String json, Console console) throws BarFormatterServicesImpl.SG_UploadLimitExceededException, CreateBarServiceImpl.OversizedRefException, CreateBarServiceImpl.NamingConventionException, IOException;
}
