// Stand-in for React Native (react-android cannot run off a device: its bridge and maps are native code).
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.appregistry.AppRegistry;

public abstract class ReactActivity extends Activity {
  protected abstract String getMainComponentName();

  private ReactInstanceManager getReactInstanceManager() {
    return ((ReactApplication) getApplication()).getReactNativeHost().getReactInstanceManager();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ReactInstanceManager manager = getReactInstanceManager();
    if (manager.getCurrentReactContext() == null) {
      manager.createReactContextInBackground();
    }
    ReactContext reactContext = manager.getCurrentReactContext();
    WritableMap appParams = Arguments.createMap();
    appParams.putDouble("rootTag", 11);
    appParams.putMap("initialProps", Arguments.createMap());
    // Unlike React Native, which starts the app from a root view it sets as content view, this
    // stub sets no content view and calls runApplication directly.
    reactContext.getJSModule(AppRegistry.class).runApplication(getMainComponentName(), appParams);
  }

  @Override
  protected void onResume() {
    super.onResume();
    getReactInstanceManager().onHostResume(this);
  }
}
