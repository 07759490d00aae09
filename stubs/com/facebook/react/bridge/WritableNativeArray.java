// Stand-in for React Native (react-android cannot run off a device: its bridge and maps are native code).
// Values are kept as JS keeps them: numbers as double, nested maps and arrays as themselves.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps pushed values in a Java list; getters cast them back and toArrayList converts nested maps
 * and arrays to Java collections.
 */
public class WritableNativeArray implements WritableArray {
  final List<Object> items = new ArrayList<>();

  static ReadableType typeOf(Object value) {
    if (value == null) return ReadableType.Null;
    if (value instanceof Boolean) return ReadableType.Boolean;
    if (value instanceof Double) return ReadableType.Number;
    if (value instanceof String) return ReadableType.String;
    if (value instanceof ReadableMap) return ReadableType.Map;
    return ReadableType.Array;
  }

  static Object toJava(Object value) {
    if (value instanceof ReadableMap) return ((ReadableMap) value).toHashMap();
    if (value instanceof ReadableArray) return ((ReadableArray) value).toArrayList();
    return value;
  }

  @Override public int size() { return items.size(); }
  @Override public boolean getBoolean(int index) { return (Boolean) items.get(index); }
  @Override public double getDouble(int index) { return (Double) items.get(index); }
  @Override public int getInt(int index) { return (int) getDouble(index); }
  @Override public String getString(int index) { return (String) items.get(index); }
  @Override public ReadableArray getArray(int index) { return (ReadableArray) items.get(index); }
  @Override public ReadableMap getMap(int index) { return (ReadableMap) items.get(index); }
  @Override public ReadableType getType(int index) { return typeOf(items.get(index)); }

  @Override
  public ArrayList<Object> toArrayList() {
    ArrayList<Object> list = new ArrayList<>();
    for (Object item : items) {
      list.add(toJava(item));
    }
    return list;
  }

  @Override public void pushNull() { items.add(null); }
  @Override public void pushBoolean(boolean value) { items.add(value); }
  @Override public void pushDouble(double value) { items.add(value); }
  @Override public void pushString(String value) { items.add(value); }
  /**
   * Keeps any ReadableArray by reference, unlike React Native, which rejects non-native arrays.
   */
  @Override public void pushArray(ReadableArray value) { items.add(value); }
  @Override public void pushMap(ReadableMap value) { items.add(value); }

  @Override public String toString() { return items.toString(); }
}
