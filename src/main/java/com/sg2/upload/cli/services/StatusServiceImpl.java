/*
 * Both methods take the client id from the current token and make one BAR API status call per run.
 * Run ids come from the stored upload records, not from the BAR API.
 */
package com.sg2.upload.cli.services;

import com.sg2.upload.cli.gen2.security.TokenProvider;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The stored runs are the only list of runs the program has, so the most recent ones are taken
 * from there, and their statuses from the BAR API.
 */
@Singleton
public class StatusServiceImpl implements StatusService {
    private final BarApiServices barApiServices;
    private final TokenProvider tokenProvider;
    private final ClientLocalDataServices clientLocalDataServices;

    @Inject
    public StatusServiceImpl(BarApiServices barApiServices, TokenProvider tokenProvider, ClientLocalDataServices clientLocalDataServices) {
        this.barApiServices = barApiServices;
        this.tokenProvider = tokenProvider;
        this.clientLocalDataServices = clientLocalDataServices;
    }

    @Override
    public int requireOne(String barId) {
        // A non-numeric id throws NumberFormatException before any call is made.
        return barApiServices.getStatus(tokenProvider.getTokenInfo().getClientId(), Long.parseLong(barId));
    }

    @Override
    public Map<Long, Integer> getManyMostRecent(int limit) {
        long clientId = tokenProvider.getTokenInfo().getClientId();
        Map<Long, Integer> statuses = new LinkedHashMap<>();
        // Example: stored ids 12, 40 and 7 with limit 2 give {40, 12} in that order. A limit of 0
        // makes no calls, and a negative limit makes Stream.limit throw IllegalArgumentException.
        // A duplicate id is fetched twice but kept once.
        clientLocalDataServices.get_upload_files().stream()
                .map(clientLocalDataServices::get_upload_barId)
                .sorted(Comparator.reverseOrder())
                .limit(limit)
                .forEach(barId -> statuses.put(barId, barApiServices.getStatus(clientId, barId)));
        return statuses;
    }
}
