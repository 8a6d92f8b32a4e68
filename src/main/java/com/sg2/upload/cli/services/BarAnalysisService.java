package com.sg2.upload.cli.services;

import com.sg2.upload.cli.createbar.CreateBarServiceImpl;
import com.sg2.upload.cli.to.LocalClientData;

/**
 * Creates a run on the BAR API from legacy JSON and returns the created run as JSON.
 */
public interface BarAnalysisService {
    String create(String json) throws CreateBarServiceImpl.NamingConventionException;

    /**
     * ADEBarAnalysisServiceImpl uses this form, passing the client data it was given.
     */
    String create(String json, LocalClientData clientData) throws CreateBarServiceImpl.NamingConventionException;
}
