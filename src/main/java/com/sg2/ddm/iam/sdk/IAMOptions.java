package com.sg2.ddm.iam.sdk;

import io.micronaut.context.annotation.Value;

import java.time.Duration;

import javax.inject.Inject;
import javax.inject.Singleton;

import picocli.CommandLine;

/**
 * Bean that hands out IAMClient instances; also usable as a picocli @Mixin (it has no options), in
 * which case MicronautFactory supplies this singleton. Each call builds a new IAMClient over the
 * shared HTTP client and session store beans. The bare @Command is there only because picocli
 * rejects a mixin class with no picocli annotation at all.
 */
@Singleton
@CommandLine.Command
public class IAMOptions {
  private final DefaultHttpClient httpClient;
  private final FileSessionPersistence persistence;
  private final Duration loginTimeout;

  @Inject
  public IAMOptions(DefaultHttpClient httpClient, FileSessionPersistence persistence,
                    @Value("${iam.login-timeout:2m}") Duration loginTimeout) {
    this.httpClient = httpClient;
    this.persistence = persistence;
    this.loginTimeout = loginTimeout;
  }

  /**
   * Builds a new IAMClient on every call, over the same injected HTTP client and session store.
   */
  public IAMClient getIAMClient() {
    return IAMClient.builder().httpClient(httpClient).persistence(persistence).loginMaxDuration(loginTimeout).build();
  }
}
