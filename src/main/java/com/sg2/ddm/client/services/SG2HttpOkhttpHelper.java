/*
 * Builds one base OkHttp client and derives variants from it with newBuilder(). Each variant keeps
 * the base settings and connection pool and changes only what its getter sets.
 */
package com.sg2.ddm.client.services;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * The HTTP clients of the program. They share one connection pool; only the one "with redirects"
 * follows redirects.
 */
public final class SG2HttpOkhttpHelper {
    /**
     * Base settings are 30 s to connect and 60 s per read, with no redirects followed, so callers
     * handle 3xx replies themselves.
     */
    private static final OkHttpClient http_client = new OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build();

    private SG2HttpOkhttpHelper() {
    }

    public static OkHttpClient getHttp_client() {
        return http_client;
    }

    /**
     * Builds a new client on every call; for example, 5000 gives a 5 s read timeout and keeps the
     * 30 s connect timeout.
     */
    public static OkHttpClient getHttp_client(int readTimeoutMs) {
        return http_client.newBuilder().readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS).build();
    }

    public static OkHttpClient getHttp_client_with_redirects() {
        return http_client.newBuilder().followRedirects(true).followSslRedirects(true).build();
    }

    public static OkHttpClient getLongRunningHttpClient() {
        return http_client.newBuilder().readTimeout(10, TimeUnit.MINUTES).writeTimeout(10, TimeUnit.MINUTES).build();
    }
}
