// Stand-in for the hCaptcha Android SDK (not served) and its verification service.
package com.hcaptcha.sdk;

public enum HCaptchaTheme { LIGHT }
