// Stand-in for React Native (react-android cannot run off a device: its bridge and maps are native code).
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
  void pushNull();

  void pushBoolean(boolean value);

  void pushDouble(double value);

  void pushString(String value);

  void pushArray(ReadableArray value);

  void pushMap(ReadableMap value);
}
