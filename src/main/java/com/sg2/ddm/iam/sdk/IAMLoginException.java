package com.sg2.ddm.iam.sdk;

/**
 * Unchecked; wraps whatever made the device login fail (including the timeout).
 */
public class IAMLoginException extends RuntimeException {
  /**
   * Only a cause is given, so the message is the cause's toString().
   */
  public IAMLoginException(Throwable cause) {
    super(cause);
  }
}
