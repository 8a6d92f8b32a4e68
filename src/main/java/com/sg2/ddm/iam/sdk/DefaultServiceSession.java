package com.sg2.ddm.iam.sdk;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.nimbusds.jwt.JWTParser;

import java.util.Objects;
import java.util.Optional;

/**
 * Sessions are identified by (iamHost, audience, client); the tokens are not part of the identity,
 * so saving an equal session replaces the stored tokens. The host is stored canonicalized
 * (URIUtils.canonicalize) so it matches the host FileSessionPersistence filters on.
 */
public class DefaultServiceSession implements ServiceSession {
  /** Access-token claim holding the numeric user id. */
  public static final String USER_ID_CLAIM = "user_id";

  private final String iamHost;
  private final ServiceAudience audience;
  private final Long client;
  private final ServiceTokens tokens;

  @JsonCreator
  public DefaultServiceSession(@JsonProperty("iamHost") String iamHost,
                               @JsonProperty("audience") ServiceAudience audience,
                               @JsonProperty("client") Long client,
                               @JsonProperty("tokens") ServiceTokens tokens) {
    this.iamHost = URIUtils.canonicalize(iamHost);
    this.audience = audience;
    this.client = client;
    this.tokens = tokens;
  }

  @Override
  @JsonProperty("iamHost")
  public String getIAMHost() {
    return iamHost;
  }

  @Override
  @JsonProperty("audience")
  public ServiceAudience getAudience() {
    return audience;
  }

  @Override
  @JsonProperty("client")
  public Optional<Long> getClient() {
    return Optional.ofNullable(client);
  }

  @Override
  @JsonProperty("tokens")
  public ServiceTokens getTokens() {
    return tokens;
  }

  /** Read from the access token without checking its signature. */
  @Override
  @JsonIgnore
  public Optional<Long> getUserId() {
    try {
      // The signature is not checked. A missing token, a malformed token or any parse error lands
      // in the catch and gives empty.
      Object value = JWTParser.parse(tokens.getAccessToken()).getJWTClaimsSet().getClaim(USER_ID_CLAIM);
      if (value instanceof Number) {
        return Optional.of(((Number) value).longValue());
      }
      // A string claim "42" gives 42, and a numeric 42.9 is cut to 42. A non-numeric string throws
      // NumberFormatException, which the catch turns into empty.
      return value == null ? Optional.empty() : Optional.of(Long.valueOf(value.toString()));
    } catch (Exception e) {
      return Optional.empty();
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // instanceof, not getClass, lets an IAMServiceSession equal a plain DefaultServiceSession that
    // has the same key.
    if (!(o instanceof DefaultServiceSession)) {
      return false;
    }
    DefaultServiceSession that = (DefaultServiceSession) o;
    return Objects.equals(iamHost, that.iamHost) && Objects.equals(audience, that.audience)
        && Objects.equals(client, that.client);
  }

  @Override
  public int hashCode() {
    // Must use exactly the three fields equals compares, or sessions in hash-based collections
    // stop matching.
    return Objects.hash(iamHost, audience, client);
  }

  /** Tokens are left out because they are secrets. */
  @Override
  public String toString() {
    return "ServiceSession{iamHost=" + iamHost + ", audience=" + audience + ", client=" + client + "}";
  }
}
