// Stand-in for the hCaptcha Android SDK (not served) and its verification service.
package com.hcaptcha.sdk;

public final class HCaptchaConfig {
  private final String siteKey;
  private final HCaptchaTheme theme;
  private final HCaptchaSize size;
  private final String locale;

  private HCaptchaConfig(Builder builder) {
    siteKey = builder.siteKey;
    theme = builder.theme;
    size = builder.size;
    locale = builder.locale;
  }

  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private String siteKey;
    private HCaptchaTheme theme;
    private HCaptchaSize size;
    private String locale;

    public Builder siteKey(String siteKey) {
      this.siteKey = siteKey;
      return this;
    }

    public Builder theme(HCaptchaTheme theme) {
      this.theme = theme;
      return this;
    }

    public Builder size(HCaptchaSize size) {
      this.size = size;
      return this;
    }

    public Builder locale(String locale) {
      this.locale = locale;
      return this;
    }

    public HCaptchaConfig build() {
      return new HCaptchaConfig(this);
    }
  }
}
