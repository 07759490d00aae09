// Stand-in for React Native (react-android cannot run off a device: its bridge and maps are native code).
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

public class ReactContext extends ContextWrapper {
  private CatalystInstance catalystInstance;
  private Activity currentActivity;

  public ReactContext(Context base) {
    super(base);
  }

  public void initializeWithInstance(CatalystInstance instance) {
    catalystInstance = instance;
  }

  public CatalystInstance getCatalystInstance() {
    return catalystInstance;
  }

  public <T> T getJSModule(Class<T> jsInterface) {
    return catalystInstance.getJSModule(jsInterface);
  }

  public <T extends NativeModule> T getNativeModule(Class<T> moduleClass) {
    return catalystInstance.getNativeModule(moduleClass);
  }

  /**
   * This only records the activity; React Native also notifies registered lifecycle listeners.
   */
  public void onHostResume(Activity activity) {
    currentActivity = activity;
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }
}
