// Stand-in for React Native (react-android cannot run off a device: its bridge and maps are native code).
// The context is created at once on the calling thread; there is no JS engine to wait for.
package com.facebook.react;

import android.app.Activity;
import android.content.Context;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.TimingModule;
import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {
  private final Context context;
  private final List<ReactPackage> packages;
  private final List<ReactInstanceEventListener> listeners = new ArrayList<>();
  private ReactContext currentReactContext;
  private Activity currentActivity;

  ReactInstanceManager(Context context, List<ReactPackage> packages) {
    this.context = context;
    this.packages = packages;
  }

  public ReactContext getCurrentReactContext() {
    return currentReactContext;
  }

  public void addReactInstanceEventListener(ReactInstanceEventListener listener) {
    listeners.add(listener);
  }

  public void removeReactInstanceEventListener(ReactInstanceEventListener listener) {
    listeners.remove(listener);
  }

  /**
   * This stub allows repeated calls, each building a new context; React Native asserts this is
   * only called for the first context.
   */
  public void createReactContextInBackground() {
    ReactApplicationContext reactContext = new ReactApplicationContext(context);
    List<NativeModule> modules = new ArrayList<>();
    for (ReactPackage reactPackage : packages) {
      modules.addAll(reactPackage.createNativeModules(reactContext));
    }
    // React Native adds a whole set of core modules; this stub adds only the timing module.
    modules.add(new TimingModule(reactContext));
    reactContext.initializeWithInstance(new CatalystInstance(modules));
    reactContext.onHostResume(currentActivity);
    currentReactContext = reactContext;
    for (ReactInstanceEventListener listener : new ArrayList<>(listeners)) {
      listener.onReactContextInitialized(reactContext);
    }
  }

  public void onHostResume(Activity activity) {
    currentActivity = activity;
    if (currentReactContext != null) {
      currentReactContext.onHostResume(activity);
    }
  }
}
