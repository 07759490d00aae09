// Stand-in for React Native (react-android cannot run off a device: its bridge and maps are native code).
// Values are kept as JS keeps them: numbers as double, nested maps and arrays as themselves.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class WritableNativeMap implements WritableMap {
  final Map<String, Object> entries = new LinkedHashMap<>();

  /**
   * A missing key throws IllegalArgumentException in this stub, where React Native's maps throw
   * their own NoSuchKeyException. getString, getArray and getMap skip this check and give null for
   * a missing key.
   */
  private Object value(String name) {
    if (!entries.containsKey(name)) {
      throw new IllegalArgumentException("No such key: " + name);
    }
    return entries.get(name);
  }

  @Override public boolean hasKey(String name) { return entries.containsKey(name); }
  @Override public boolean isNull(String name) { return entries.get(name) == null; }
  @Override public boolean getBoolean(String name) { return (Boolean) value(name); }
  @Override public double getDouble(String name) { return (Double) value(name); }
  @Override public int getInt(String name) { return (int) getDouble(name); }
  @Override public String getString(String name) { return (String) entries.get(name); }
  @Override public ReadableArray getArray(String name) { return (ReadableArray) entries.get(name); }
  @Override public ReadableMap getMap(String name) { return (ReadableMap) entries.get(name); }
  @Override public ReadableType getType(String name) { return WritableNativeArray.typeOf(value(name)); }

  @Override
  public ReadableMapKeySetIterator keySetIterator() {
    Iterator<String> keys = entries.keySet().iterator();
    return new ReadableMapKeySetIterator() {
      @Override public boolean hasNextKey() { return keys.hasNext(); }
      @Override public String nextKey() { return keys.next(); }
    };
  }

  @Override
  public HashMap<String, Object> toHashMap() {
    HashMap<String, Object> map = new HashMap<>();
    for (Map.Entry<String, Object> entry : entries.entrySet()) {
      map.put(entry.getKey(), WritableNativeArray.toJava(entry.getValue()));
    }
    return map;
  }

  @Override public void putNull(String key) { entries.put(key, null); }
  @Override public void putBoolean(String key, boolean value) { entries.put(key, value); }
  @Override public void putDouble(String key, double value) { entries.put(key, value); }
  @Override public void putInt(String key, int value) { entries.put(key, (double) value); }
  @Override public void putString(String key, String value) { entries.put(key, value); }
  @Override public void putArray(String key, ReadableArray value) { entries.put(key, value); }
  @Override public void putMap(String key, ReadableMap value) { entries.put(key, value); }
  @Override public void merge(ReadableMap source) { entries.putAll(((WritableNativeMap) source).entries); }

  @Override public String toString() { return entries.toString(); }
}
