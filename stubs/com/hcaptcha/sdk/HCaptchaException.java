// Stand-in for the hCaptcha Android SDK (not served) and its verification service.
package com.hcaptcha.sdk;

public class HCaptchaException extends Exception {
  static final int NETWORK_ERROR = 7;

  private final int statusCode;

  HCaptchaException(String message, int statusCode) {
    super(message);
    this.statusCode = statusCode;
  }

  public int getStatusCode() {
    return statusCode;
  }
}
