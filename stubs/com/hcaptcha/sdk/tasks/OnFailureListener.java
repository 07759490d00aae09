// Stand-in for the hCaptcha Android SDK (not served) and its verification service.
package com.hcaptcha.sdk.tasks;

import com.hcaptcha.sdk.HCaptchaException;

public interface OnFailureListener {
  void onFailure(HCaptchaException exception);
}
