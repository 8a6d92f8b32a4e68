package com.sg2.upload.cli.services;

import java.util.Map;

/**
 * Status codes of core runs, as the BAR API gives them.
 */
public interface StatusService {
    /**
     * barId is parsed as a decimal long.
     */
    int requireOne(String barId);

    /**
     * The statuses of at most limit stored runs, most recent (highest id) first.
     */
    Map<Long, Integer> getManyMostRecent(int limit);
}
