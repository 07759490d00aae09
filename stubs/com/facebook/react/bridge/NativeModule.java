// Stand-in for React Native (react-android cannot run off a device: its bridge and maps are native code).
package com.facebook.react.bridge;

public interface NativeModule {
  /** The name that JS finds the module by. */
  String getName();
}
