// Stand-in for Google Play services' SMS Retriever (a host program on the phone, not here): starting always succeeds,
// and the SMS_RETRIEVED broadcast is sent by the host (the example, the tests).
package com.google.android.gms.auth.api.phone;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SmsRetrieverClient {
  public Task<Void> startSmsRetriever() {
    return Tasks.forResult(null);
  }
}
