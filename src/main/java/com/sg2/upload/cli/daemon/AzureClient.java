package com.sg2.upload.cli.daemon;

import com.sg2.ddm.client.services.SG2HttpOkhttpHelper;

import javax.inject.Singleton;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Checks that the blob store answers; any HTTP reply counts, since its root needs no
 * authorization to say no.
 */
@Singleton
public class AzureClient {
    public void healthCheck(String azureUrl) throws Exception {
        // HEAD asks for no body, and the response is only closed. Any status, even an error,
        // passes; only a failure to connect throws.
        try (Response ignored = SG2HttpOkhttpHelper.getHttp_client().newCall(new Request.Builder().url(azureUrl).head().build()).execute()) {
            // reachable
        }
    }
}
