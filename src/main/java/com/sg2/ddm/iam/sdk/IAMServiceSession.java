package com.sg2.ddm.iam.sdk;

/**
 * The IAM login session itself: audience iam and no client. Once saved and read back it is a plain
 * DefaultServiceSession, which compares equal to it.
 */
public class IAMServiceSession extends DefaultServiceSession {
  public IAMServiceSession(String iamHost, ServiceTokens tokens) {
    // The client is null, so this session equals only a stored iam session that has no client.
    super(iamHost, ServiceAudience.WellKnown.iam, null, tokens);
  }
}
