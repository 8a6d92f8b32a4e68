/*
 * Collects IAMClient settings through chained setters that each return the same builder. Build()
 * passes them to the IAMClient constructor.
 */
package com.sg2.ddm.iam.sdk;

import java.time.Duration;

/**
 * The login timeout defaults to 2 minutes; the HTTP client and persistence are required.
 */
public class IAMClientBuilder {
  private IAMHttpClient httpClient;
  private ServiceSessionPersistence<DefaultServiceSession> persistence;
  private Duration loginMaxDuration = Duration.ofMinutes(2);

  public IAMClientBuilder httpClient(IAMHttpClient httpClient) {
    this.httpClient = httpClient;
    return this;
  }

  public IAMClientBuilder persistence(ServiceSessionPersistence<DefaultServiceSession> persistence) {
    this.persistence = persistence;
    return this;
  }

  public IAMClientBuilder loginMaxDuration(Duration loginMaxDuration) {
    this.loginMaxDuration = loginMaxDuration;
    return this;
  }

  /**
   * Nothing is checked here: whatever was set, null included, goes straight to IAMClient, and the
   * builder can build more clients.
   */
  public IAMClient build() {
    return new IAMClient(httpClient, persistence, loginMaxDuration);
  }
}
