// Stand-in for React Native (react-android cannot run off a device: its bridge and maps are native code).
package com.facebook.react;

public interface ReactApplication {
  ReactNativeHost getReactNativeHost();
}
