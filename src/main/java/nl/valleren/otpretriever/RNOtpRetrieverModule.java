/*
 * Bridges two OTP helpers to JavaScript as RNOtpRetriever, with getHash returning app signatures
 * and startSmsRetriever passing its promise unchanged to the SMS helper.
 */
package nl.valleren.otpretriever;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class RNOtpRetrieverModule extends ReactContextBaseJavaModule {

  private final SignatureHelper helper;
  private final SmsHelper mSmsHelper;

  public RNOtpRetrieverModule(ReactApplicationContext reactContext) {
    super(reactContext);
    helper = new SignatureHelper(reactContext);
    mSmsHelper = new SmsHelper(reactContext);
  }

  @Override
  public String getName() {
    return "RNOtpRetriever";
  }


  @ReactMethod
  public void getHash(final Promise promise) {
    try {
      // Signatures are joined with a comma and space, so two values "a" and "b" resolve as "a, b",
      // and an empty list resolves as an empty string.
      promise.resolve(String.join(", ", helper.getAppSignatures()));
    } catch (Exception e) {
      // Any exception while collecting signatures rejects the promise instead of crashing the
      // bridge call.
      promise.reject(e);
    }
  }

  @ReactMethod
  public void startSmsRetriever(final Promise promise) {
    mSmsHelper.startRetriever(promise);
  }
}
