// Stand-in for Google Play services' SMS Retriever (a host program on the phone, not here): starting always succeeds,
// and the SMS_RETRIEVED broadcast is sent by the host (the example, the tests).
package com.google.android.gms.auth.api.phone;

import android.content.Context;

public final class SmsRetriever {
  public static final String SMS_RETRIEVED_ACTION = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED";
  public static final String EXTRA_STATUS = "com.google.android.gms.auth.api.phone.EXTRA_STATUS";
  public static final String EXTRA_SMS_MESSAGE = "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE";

  public static SmsRetrieverClient getClient(Context context) {
    return new SmsRetrieverClient();
  }
}
