// Stand-in for React Native (react-android cannot run off a device: its bridge and maps are native code).
package com.facebook.react.modules.appregistry;

import com.facebook.react.bridge.WritableMap;

/** The JS module that starts a registered JS app. */
public interface AppRegistry {
  void runApplication(String appKey, WritableMap appParameters);
}
