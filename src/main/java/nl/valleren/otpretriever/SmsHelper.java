/*
 * startRetriever asks Play services to start listening for an SMS, and listen() registers a
 * broadcast receiver only when that task succeeds; a failed start rejects the promise with its
 * exception. The receiver acts on SUCCESS and TIMEOUT alone, unregistering itself from the same
 * React context before it settles the promise. Any other status code is ignored and leaves it
 * registered.
 */
package nl.valleren.otpretriever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

/**
 * Starts the SMS retriever and settles the promise once: with the message text when Play services
 * delivers one, or rejected when the retriever times out.
 */
public class SmsHelper {
  private final ReactApplicationContext context;

  public SmsHelper(ReactApplicationContext context) {
    this.context = context;
  }

  public void startRetriever(final Promise promise) {
    SmsRetriever.getClient(context).startSmsRetriever()
        .addOnSuccessListener(unused -> listen(promise))
        .addOnFailureListener(promise::reject);
  }

  private void listen(final Promise promise) {
    BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context receiverContext, Intent intent) {
        Bundle extras = intent.getExtras();
        Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
        switch (status.getStatusCode()) {
          case CommonStatusCodes.SUCCESS:
            // Unregistering before resolving means a later SMS broadcast finds no receiver, so the
            // promise is settled once. OtpRetrieverTest checks that a second message leaves the
            // value unchanged.
            context.unregisterReceiver(this);
            promise.resolve(extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE));
            break;
          case CommonStatusCodes.TIMEOUT:
            context.unregisterReceiver(this);
            promise.reject("TIMEOUT", "No SMS arrived before the retriever timed out");
            break;
        }
      }
    };
    IntentFilter filter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
    // From Android 13 the export flag is passed explicitly. The broadcast comes from Play
    // services, another process, so the receiver is exported.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    } else {
      context.registerReceiver(receiver, filter);
    }
  }
}
