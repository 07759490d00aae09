/*
 * Exposes a React Native method that runs an invisible hCaptcha challenge on the current Activity
 * and reports each stage to JavaScript as device events. start builds a config, hands it to the
 * SDK client, and chains success, failure and open listeners on the returned task. Each listener
 * packs its result into a map and emits it through sendEvent under onSuccess, onFailure or onOpen,
 * after onLoading is emitted first. Since start returns nothing, JavaScript must subscribe to
 * these event names to learn the outcome.
 */
package nl.dravarix;

import android.app.Activity;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.hcaptcha.sdk.HCaptcha;
import com.hcaptcha.sdk.HCaptchaConfig;
import com.hcaptcha.sdk.HCaptchaException;
import com.hcaptcha.sdk.HCaptchaSize;
import com.hcaptcha.sdk.HCaptchaTheme;
import com.hcaptcha.sdk.HCaptchaTokenResponse;
import com.hcaptcha.sdk.tasks.OnFailureListener;
import com.hcaptcha.sdk.tasks.OnOpenListener;
import com.hcaptcha.sdk.tasks.OnSuccessListener;

public class HCaptchaModule extends ReactContextBaseJavaModule {
    @Override
    public String getName() {
        // JavaScript reaches the module under this name, and the same string serves as the log tag
        // throughout.
        return "HCaptchaReactNative";
    }

    /**
     * Held so the listeners can still emit events after start has returned.
     */
    private final ReactContext mReactContext;

    HCaptchaModule(ReactApplicationContext context) {
        super(context);
        mReactContext = context;
    }

    private void sendEvent(ReactContext reactContext,
                           String eventName,
                           WritableMap params) {
        // A null params map emits the event with no payload, as onLoading and onOpen do.
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }

    @ReactMethod
    public void start(String locale) {
      Log.d(getName(), "Started captcha process");

        // A null locale from JavaScript falls back to English.
        if (locale == null) {
            locale = "en";
        }

        Activity activity = getCurrentActivity();

        // With no Activity attached, nothing runs and no event is emitted, so JavaScript gets no
        // reply at all.
        if (activity != null) {
            sendEvent(mReactContext, "onLoading", null);

            // Invisible size with the light theme; only the locale varies per call.
            HCaptchaConfig hCaptchaConfig = HCaptchaConfig.builder()
                    .siteKey("YOUR_HCAPTCHA_SITE_KEY")
                    .theme(HCaptchaTheme.LIGHT)
                    .size(HCaptchaSize.INVISIBLE)
                    .locale(locale)
                    .build();

            // Listeners are chained on the task returned by verifyWithHCaptcha, so they are in
            // place for that single verification.
            HCaptcha.getClient(activity)
                    .setup(hCaptchaConfig)
                    .verifyWithHCaptcha()
                    .addOnSuccessListener(new OnSuccessListener<HCaptchaTokenResponse>() {
                        @Override
                        public void onSuccess(HCaptchaTokenResponse response) {
                            WritableMap map = Arguments.createMap();
                            map.putString("status", "SUCCESS");
                            // The token string is sent with status SUCCESS so JavaScript can tell
                            // it apart from an error payload.
                            map.putString("token", response.getTokenResult());
                            Log.d(getName(), "hCaptcha success");

                            sendEvent(mReactContext, "onSuccess", map);
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(HCaptchaException e) {
                            WritableMap map = Arguments.createMap();
                            map.putString("status", "ERROR");
                            map.putString("errorMessage", e.getMessage());
                            // The numeric status code travels with the message so JavaScript can
                            // branch on the kind of failure.
                            map.putInt("errorStatusCode", e.getStatusCode());

                            Log.d(getName(), "hCaptcha failed: " + e.getMessage() + "(" + e.getStatusCode() + ")");

                            sendEvent(mReactContext, "onFailure", map);
                        }
                    }).addOnOpenListener(new OnOpenListener() {
                        @Override
                        public void onOpen() {
                            Log.d(getName(), "hCaptcha is now visible.");
                            sendEvent(mReactContext, "onOpen", null);
                        }
                    });
        }
    }
}
