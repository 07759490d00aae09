// Stand-in for the hCaptcha Android SDK (not served) and its verification service.
package com.hcaptcha.sdk;

public final class HCaptchaTokenResponse {
  private final String tokenResult;

  HCaptchaTokenResponse(String tokenResult) {
    this.tokenResult = tokenResult;
  }

  public String getTokenResult() {
    return tokenResult;
  }
}
