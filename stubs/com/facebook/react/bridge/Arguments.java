// Stand-in for React Native (react-android cannot run off a device: its bridge and maps are native code).
package com.facebook.react.bridge;

import android.os.Bundle;
import java.util.List;
import java.util.Map;

public class Arguments {
  public static WritableMap createMap() {
    return new WritableNativeMap();
  }

  public static WritableArray createArray() {
    return new WritableNativeArray();
  }

  /** Turns Java maps, lists, numbers, strings, booleans and nulls into a map as JS sends it. */
  public static WritableNativeMap makeNativeMap(Map<String, Object> map) {
    WritableNativeMap result = new WritableNativeMap();
    for (Map.Entry<String, Object> entry : map.entrySet()) {
      result.entries.put(entry.getKey(), fromJava(entry.getValue()));
    }
    return result;
  }

  public static WritableNativeArray makeNativeArray(List<?> list) {
    WritableNativeArray result = new WritableNativeArray();
    for (Object item : list) {
      result.items.add(fromJava(item));
    }
    return result;
  }

  @SuppressWarnings("unchecked")
  private static Object fromJava(Object value) {
    if (value instanceof Number) return ((Number) value).doubleValue();
    if (value instanceof Map) return makeNativeMap((Map<String, Object>) value);
    if (value instanceof List) return makeNativeArray((List<?>) value);
    if (value instanceof Bundle) return fromBundle((Bundle) value);
    return value;
  }

  public static WritableMap fromBundle(Bundle bundle) {
    WritableNativeMap map = new WritableNativeMap();
    for (String key : bundle.keySet()) {
      map.entries.put(key, fromJava(bundle.get(key)));
    }
    return map;
  }
}
