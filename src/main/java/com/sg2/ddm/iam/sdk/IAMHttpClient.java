package com.sg2.ddm.iam.sdk;

/**
 * Paths are appended to getBaseUri() and must start with "/". Any non-200 reply or I/O failure
 * throws IAMHttpClientException.
 */
public interface IAMHttpClient extends AutoCloseable {
  String get(String accessToken, String path) throws IAMHttpClientException;

  String getBaseUri();

  /** formData must already be application/x-www-form-urlencoded. */
  ServiceTokens post(String formData, String path) throws IAMHttpClientException;

  /**
   * Overridden without a throws clause, so callers closing it need not catch Exception.
   */
  @Override
  void close();
}
