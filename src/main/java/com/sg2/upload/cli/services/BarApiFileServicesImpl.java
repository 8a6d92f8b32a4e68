/*
 * Each method builds a BAR API path and calls BarApiFacade.makeRequest. Listings return the data
 * node either as JSON text or, when flat, as one line per file. Key and URL lookups return a
 * single text field of the data node.
 */
package com.sg2.upload.cli.services;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * BAR API file calls: GET /bars/{run}/files, /analysis/{id}/files, /files?since=&extension=,
 * /fics/{id}/key and /fics/{id}/url. The client id travels in the X-Auth-Tenant header of the
 * current account.
 */
@Singleton
public class BarApiFileServicesImpl implements BarApiFileServices {
    private final BarApiFacade barApi;

    @Inject
    public BarApiFileServicesImpl(BarApiFacade barApi) {
        this.barApi = barApi;
    }

    @Override
    public String getFromBar(Long clientId, String runId, boolean flat) {
        return format(barApi.makeRequest("/bars/" + runId + "/files"), flat);
    }

    @Override
    public String getFromAnalysis(Long clientId, long analysisId, boolean flat) {
        return format(barApi.makeRequest("/analysis/" + analysisId + "/files"), flat);
    }

    @Override
    public String getFromDate(Long clientId, long dateMs, boolean flat, String extension) {
        // The extension is URL-encoded as UTF-8, so a space becomes "+". An empty extension sends
        // "extension=" with no value.
        return format(barApi.makeRequest("/files?since=" + dateMs + "&extension=" + URLEncoder.encode(extension, StandardCharsets.UTF_8)), flat);
    }

    @Override
    public String getFileHexKey(Long clientId, long fileId) {
        // The hex key is the "key" text field of the data node.
        return barApi.makeRequest("/fics/" + fileId + "/key").get("key").asText();
    }

    @Override
    public String getFileDownloadUrl(Long clientId, long fileId) {
        return barApi.makeRequest("/fics/" + fileId + "/url").get("url").asText();
    }

    /**
     * Flat example: [{"id":5,"name":"a.fq","patient":"P1"},{"id":6,"name":"b.fq"}] gives
     * "5;a.fq;P1\n6;b.fq;". A missing patient prints as empty, a missing id prints as 0, and there
     * is no trailing newline.
     */
    private static String format(JsonNode files, boolean flat) {
        if (!flat) {
            return files.toString();
        }
        StringBuilder lines = new StringBuilder();
        for (JsonNode file : files) {
            lines.append(lines.length() == 0 ? "" : "\n")
                    .append(file.path("id").asLong()).append(';')
                    .append(file.path("name").asText()).append(';')
                    .append(file.path("patient").asText(""));
        }
        return lines.toString();
    }
}
