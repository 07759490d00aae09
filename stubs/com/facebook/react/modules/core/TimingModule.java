// Stand-in for React Native (react-android cannot run off a device: its bridge and maps are native code).
// JS timers run in the JS app; this module only tracks whether the host lets them run.
package com.facebook.react.modules.core;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class TimingModule extends ReactContextBaseJavaModule {
  private boolean hostResumed;

  public TimingModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "Timing";
  }

  public void onHostResume() {
    hostResumed = true;
  }

  public boolean isHostResumed() {
    return hostResumed;
  }
}
