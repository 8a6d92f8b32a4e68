/*
 * Routes each request through at most one HTTP proxy, chosen by scheme and host.
 */
package com.sg2.ddm.iam.sdk;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

/**
 * Picks the proxy from the http.proxyHost/http.proxyPort or https.proxyHost/https.proxyPort system
 * properties (by URI scheme), read on each call; hosts matching http.nonProxyHosts, and everything
 * when no host is set, go direct.
 */
public class PropertiesProxySelector extends ProxySelector {
  @Override
  public List<Proxy> select(URI uri) {
    // Any scheme other than https, including a missing one, uses the http properties.
    String prefix = "https".equalsIgnoreCase(uri.getScheme()) ? "https" : "http";
    String host = System.getProperty(prefix + ".proxyHost");
    if (host == null || host.isEmpty() || isNonProxyHost(uri.getHost())) {
      return Collections.singletonList(Proxy.NO_PROXY);
    }
    // Integer.getInteger falls back to the default when the property is missing or not a number;
    // https with no port gives 443.
    int port = Integer.getInteger(prefix + ".proxyPort", "https".equals(prefix) ? 443 : 80);
    return Collections.singletonList(new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host, port)));
  }

  private static boolean isNonProxyHost(String host) {
    String nonProxy = System.getProperty("http.nonProxyHosts");
    if (host == null || nonProxy == null) {
      return false;
    }
    for (String pattern : nonProxy.split("\\|")) {
      // "*.example.org" becomes ".*\.example\.org" and matches "api.example.org" in any case;
      // empty entries such as those from "a||b" are skipped.
      String regex = pattern.trim().toLowerCase().replace(".", "\\.").replace("*", ".*");
      if (!regex.isEmpty() && host.toLowerCase().matches(regex)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Does nothing, so a failed proxy does not change later choices.
   */
  @Override
  public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
  }
}
