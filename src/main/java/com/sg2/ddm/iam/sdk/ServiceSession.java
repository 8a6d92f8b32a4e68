package com.sg2.ddm.iam.sdk;

import java.util.Optional;

/**
 * Tokens for one audience (and optional client) issued by one IAM host.
 */
public interface ServiceSession {
  ServiceTokens getTokens();

  /**
   * Empty for sessions not bound to a client, such as the IAM session.
   */
  Optional<Long> getClient();

  /** Taken from the access token's claims; empty when not available. */
  Optional<Long> getUserId();

  String getIAMHost();

  ServiceAudience getAudience();
}
