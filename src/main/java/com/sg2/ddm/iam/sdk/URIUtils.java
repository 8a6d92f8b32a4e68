package com.sg2.ddm.iam.sdk;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

public final class URIUtils {
  private URIUtils() {
  }

  /**
   * Lower-cases scheme and host, drops a default port (80 for http, 443 for https), trailing
   * slashes and any fragment. Values that are not absolute URIs only lose trailing slashes; null
   * stays null.
   */
  public static String canonicalize(String uri) {
    if (uri == null) {
      return null;
    }
    String s = stripSlashes(uri.trim());
    try {
      URI u = new URI(s);
      if (u.getScheme() == null || u.getHost() == null) {
        // Relative values, and opaque ones with no host, come back only trimmed and stripped of
        // trailing slashes.
        return s;
      }
      String scheme = u.getScheme().toLowerCase(Locale.ROOT);
      // getPort() is -1 when the URI gives no port.
      int port = u.getPort();
      boolean defaultPort = ("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443);
      return scheme + "://"
          + (u.getRawUserInfo() == null ? "" : u.getRawUserInfo() + "@")
          + u.getHost().toLowerCase(Locale.ROOT)
          + (port == -1 || defaultPort ? "" : ":" + port)
          + stripSlashes(u.getRawPath() == null ? "" : u.getRawPath())
          + (u.getRawQuery() == null ? "" : "?" + u.getRawQuery());
    } catch (URISyntaxException e) {
      return s;
    }
  }

  private static String stripSlashes(String s) {
    int end = s.length();
    // For example, "a//" gives "a" and "/" gives an empty string.
    while (end > 0 && s.charAt(end - 1) == '/') {
      end--;
    }
    return s.substring(0, end);
  }
}
