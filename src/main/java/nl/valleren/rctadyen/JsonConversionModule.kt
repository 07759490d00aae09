/*
 * Each direction handles one level and recurses for nested values. convertMapToJson and its array
 * twin switch on the bridge's ReadableType, while convertJsonToMap and its array twin test the
 * runtime class of each JSON value. Numbers travel as doubles both ways, and JSONObject.NULL or
 * any unmatched value becomes a null.
 */
package nl.valleren.rctadyen

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap

import org.json.JSONArray
import org.json.JSONObject

/**
 * Converts the maps that JS sends into the JSON that Adyen reads, and Adyen's JSON back into maps
 * for JS; nested objects and arrays, numbers, booleans, strings and nulls convert both ways.
 */
class JsonConversionModule {

  fun convertMapToJson(readableMap: ReadableMap): JSONObject {
    val json = JSONObject()
    val iterator = readableMap.keySetIterator()
    while (iterator.hasNextKey()) {
      val key = iterator.nextKey()
      when (readableMap.getType(key)) {
        ReadableType.Null -> json.put(key, JSONObject.NULL)
        ReadableType.Boolean -> json.put(key, readableMap.getBoolean(key))
        // Every number is read as a double, whole or not, so a JS 1000 goes into the JSON as
        // 1000.0. PaymentsTest's round trip expects it to print as 1000 again.
        ReadableType.Number -> json.put(key, readableMap.getDouble(key))
        ReadableType.String -> json.put(key, readableMap.getString(key))
        // A key typed Map or Array holds such a value, so the !! only meets the nullable return
        // type of getMap and getArray.
        ReadableType.Map -> json.put(key, convertMapToJson(readableMap.getMap(key)!!))
        ReadableType.Array -> json.put(key, convertArrayToJson(readableMap.getArray(key)!!))
      }
    }
    return json
  }

  private fun convertArrayToJson(readableArray: ReadableArray): JSONArray {
    val json = JSONArray()
    for (i in 0 until readableArray.size()) {
      when (readableArray.getType(i)) {
        ReadableType.Null -> json.put(JSONObject.NULL)
        ReadableType.Boolean -> json.put(readableArray.getBoolean(i))
        ReadableType.Number -> json.put(readableArray.getDouble(i))
        ReadableType.String -> json.put(readableArray.getString(i))
        ReadableType.Map -> json.put(convertMapToJson(readableArray.getMap(i)))
        ReadableType.Array -> json.put(convertArrayToJson(readableArray.getArray(i)))
      }
    }
    return json
  }

  fun convertJsonToMap(jsonObject: JSONObject): WritableMap {
    val map = Arguments.createMap()
    val keys = jsonObject.keys()
    while (keys.hasNext()) {
      val key = keys.next()
      // JSONObject.NULL matches none of the tested classes, so it lands in else and becomes a
      // bridge null. Integer, Long and Double all match Number and are stored as doubles, and
      // getInt reads a whole value such as 7 back as 7.
      when (val value = jsonObject.get(key)) {
        is JSONObject -> map.putMap(key, convertJsonToMap(value))
        is JSONArray -> map.putArray(key, convertJsonToArray(value))
        is Boolean -> map.putBoolean(key, value)
        is Number -> map.putDouble(key, value.toDouble())
        is String -> map.putString(key, value)
        else -> map.putNull(key)
      }
    }
    return map
  }

  private fun convertJsonToArray(jsonArray: JSONArray): WritableArray {
    val array = Arguments.createArray()
    for (i in 0 until jsonArray.length()) {
      when (val value = jsonArray.get(i)) {
        is JSONObject -> array.pushMap(convertJsonToMap(value))
        is JSONArray -> array.pushArray(convertJsonToArray(value))
        is Boolean -> array.pushBoolean(value)
        is Number -> array.pushDouble(value.toDouble())
        is String -> array.pushString(value)
        else -> array.pushNull()
      }
    }
    return array
  }
}
