package com.sg2.ddm.iam.sdk;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * Audience a token is issued for; name() is used in the IAM path /{name}/token and as its JSON
 * value.
 */
public interface ServiceAudience {
  String name();

  /** Reads an audience from its JSON name; only the well-known ones exist. */
  @JsonCreator
  static ServiceAudience of(String name) {
    // The match is case-sensitive. An unknown name throws IllegalArgumentException, so JSON
    // holding it cannot be read.
    return WellKnown.valueOf(name);
  }

  enum WellKnown implements ServiceAudience {
    iam, account, admin
  }
}
