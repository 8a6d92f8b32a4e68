/*
 * Carries an immutable token triple that Jackson builds through the constructor and writes back
 * through the annotated getters. Unknown reply properties are ignored.
 */
package com.sg2.ddm.iam.sdk;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * OAuth-style token pair, read from and written as access_token / refresh_token / token_type.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServiceTokens {
  private final String accessToken;
  private final String refreshToken;
  private final String tokenType;

  /**
   * Properties missing from the JSON arrive as null; no value is checked.
   */
  @JsonCreator
  public ServiceTokens(@JsonProperty("access_token") String accessToken,
                       @JsonProperty("refresh_token") String refreshToken,
                       @JsonProperty("token_type") String tokenType) {
    this.accessToken = accessToken;
    this.refreshToken = refreshToken;
    this.tokenType = tokenType;
  }

  @JsonProperty("access_token")
  public String getAccessToken() {
    return accessToken;
  }

  @JsonProperty("refresh_token")
  public String getRefreshToken() {
    return refreshToken;
  }

  @JsonProperty("token_type")
  public String getTokenType() {
    return tokenType;
  }

  /** Token values are secrets and are left out. */
  @Override
  public String toString() {
    // Only the token type is shown, so logging this object never prints the access or refresh
    // token.
    return "ServiceTokens{tokenType=" + tokenType + "}";
  }
}
