// Stand-in for React Native (react-android cannot run off a device: its bridge and maps are native code).
package com.facebook.react;

import com.facebook.react.bridge.ReactContext;

public interface ReactInstanceEventListener {
  void onReactContextInitialized(ReactContext context);
}
