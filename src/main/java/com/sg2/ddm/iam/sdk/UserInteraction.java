package com.sg2.ddm.iam.sdk;

import java.net.URI;

/**
 * Shows the user the IAM device-login page.
 */
@FunctionalInterface
public interface UserInteraction {
  /**
   * Receives the device-login page URI; the implementation decides how it is shown.
   */
  void openBrowser(URI uri);
}
