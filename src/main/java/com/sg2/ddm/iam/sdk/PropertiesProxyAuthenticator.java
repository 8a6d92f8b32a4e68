package com.sg2.ddm.iam.sdk;

import okhttp3.Authenticator;
import okhttp3.Credentials;

/**
 * Basic proxy credentials from the http.proxyUser/http.proxyPassword system properties, read when
 * the authenticator is built.
 */
public final class PropertiesProxyAuthenticator {
  private PropertiesProxyAuthenticator() {
  }

  /** Returns Authenticator.NONE when no proxy user is set; gives up after one rejected attempt. */
  public static Authenticator buildAuthenticator() {
    String user = System.getProperty("http.proxyUser");
    // The properties are read only here. Changing them later needs a new authenticator, and a
    // missing password becomes empty.
    String password = System.getProperty("http.proxyPassword", "");
    if (user == null || user.isEmpty()) {
      return Authenticator.NONE;
    }
    String credential = Credentials.basic(user, password);
    // Returning null makes OkHttp give up. If the request already carried Proxy-Authorization, the
    // proxy rejected these credentials.
    return (route, response) -> response.request().header("Proxy-Authorization") != null ? null
        : response.request().newBuilder().header("Proxy-Authorization", credential).build();
  }
}
