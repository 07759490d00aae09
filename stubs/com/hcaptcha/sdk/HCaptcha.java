// Stand-in for the hCaptcha Android SDK (not served) and its verification service.
// Verification answers on the main thread after the listeners are added: with no network connection
// it fails with a network error, otherwise it opens and succeeds with a fresh token.
package com.hcaptcha.sdk;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import com.hcaptcha.sdk.tasks.OnFailureListener;
import com.hcaptcha.sdk.tasks.OnOpenListener;
import com.hcaptcha.sdk.tasks.OnSuccessListener;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class HCaptcha {
  private final Activity activity;
  private final List<OnSuccessListener<HCaptchaTokenResponse>> successListeners = new ArrayList<>();
  private final List<OnFailureListener> failureListeners = new ArrayList<>();
  private final List<OnOpenListener> openListeners = new ArrayList<>();

  private HCaptcha(Activity activity) {
    this.activity = activity;
  }

  public static HCaptcha getClient(Activity activity) {
    return new HCaptcha(activity);
  }

  /**
   * This stub ignores the config. The real SDK needs its site key from the config to load a
   * challenge.
   */
  public HCaptcha setup(HCaptchaConfig config) {
    return this;
  }

  public HCaptcha verifyWithHCaptcha() {
    new Handler(Looper.getMainLooper()).post(this::answer);
    return this;
  }

  public HCaptcha addOnSuccessListener(OnSuccessListener<HCaptchaTokenResponse> listener) {
    successListeners.add(listener);
    return this;
  }

  public HCaptcha addOnFailureListener(OnFailureListener listener) {
    failureListeners.add(listener);
    return this;
  }

  public HCaptcha addOnOpenListener(OnOpenListener listener) {
    openListeners.add(listener);
    return this;
  }

  private void answer() {
    NetworkInfo network = activity.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
    if (network == null || !network.isConnected()) {
      HCaptchaException error = new HCaptchaException("No internet connection", HCaptchaException.NETWORK_ERROR);
      for (OnFailureListener listener : failureListeners) {
        listener.onFailure(error);
      }
      return;
    }
    for (OnOpenListener listener : openListeners) {
      listener.onOpen();
    }
    // The token is a random UUID made on the device. It is not issued by hCaptcha, so hCaptcha's
    // server-side verification would not accept it.
    HCaptchaTokenResponse response = new HCaptchaTokenResponse(UUID.randomUUID().toString());
    for (OnSuccessListener<HCaptchaTokenResponse> listener : successListeners) {
      listener.onSuccess(response);
    }
  }
}
