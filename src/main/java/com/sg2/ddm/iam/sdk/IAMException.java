package com.sg2.ddm.iam.sdk;

/**
 * Unchecked like the other SDK exceptions; raised when an IAM reply cannot be used.
 */
public class IAMException extends RuntimeException {
  /**
   * Keep the cause so the failing reply or parse error stays in the stack trace.
   */
  public IAMException(String message, Throwable cause) {
    super(message, cause);
  }
}
