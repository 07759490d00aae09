// Stand-in for React Native (react-android cannot run off a device: its bridge and maps are native code).
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
  /** The JS module that delivers native events to the JS app's listeners. */
  public interface RCTDeviceEventEmitter {
    void emit(String eventName, Object data);
  }
}
