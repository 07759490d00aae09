// Stand-in for the hCaptcha Android SDK (not served) and its verification service.
// The stand-in's verification reads no setting, so the builder keeps none.
package com.hcaptcha.sdk;

public final class HCaptchaConfig {
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    public Builder siteKey(String siteKey) {
      return this;
    }

    public Builder theme(HCaptchaTheme theme) {
      return this;
    }

    public Builder size(HCaptchaSize size) {
      return this;
    }

    public Builder locale(String locale) {
      return this;
    }

    public HCaptchaConfig build() {
      return new HCaptchaConfig();
    }
  }
}
