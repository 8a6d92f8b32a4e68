package com.sg2.upload.cli.services;

import com.sg2.upload.cli.createbar.CreateBarServiceImpl;
import com.sg2.upload.cli.to.LocalClientData;

/**
 * Creates a run on the BAR API from an ADE request (protocol version 1) and returns the created
 * run as JSON, like BarAnalysisService does for legacy JSON.
 */
public interface ADEBarAnalysisService {
    /**
     * Throws SGEx_BadRequest when the JSON cannot be parsed or names a pipeline the client lacks.
     */
    String create(String json, LocalClientData clientData) throws CreateBarServiceImpl.NamingConventionException;
}
