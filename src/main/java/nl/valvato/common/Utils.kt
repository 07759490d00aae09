/*
 * Helpers for React Native bridge data and for display formatting. They copy and search arrays of
 * maps, deep-clone maps and arrays, map currency codes to display text, parse numbers leniently
 * and format the distance from the POI screen's current location. The two clone functions call
 * each other recursively, so nested maps and arrays are copied at every depth.
 * filterReadableArrayByValue uses them, so the maps it returns are new objects rather than the
 * input's maps.
 */
package nl.valvato.common

import android.location.Location

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableMapKeySetIterator
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap

/**
 * Every element must be a map. Each one is merged into a new writable map, keeping the original
 * order.
 */
fun convertReadableArrayToArrayList(readableArray: ReadableArray): java.util.ArrayList<WritableMap> {
  val arrayList = java.util.ArrayList<WritableMap>()
  for (i in 0 until readableArray.size()) {
    val readableMap: ReadableMap = readableArray.getMap(i)
    val writableMap = Arguments.createMap()
    writableMap.merge(readableMap)
    arrayList.add(writableMap)
  }
  return arrayList
}

/**
 * DKK and CHF are shown as their codes and GBP as the pound sign. Every other value, null
 * included, becomes the euro sign.
 */
fun decodeCurrency(data: String?): String {
  return when (data) {
    "DKK" -> "DKK"
    "CHF" -> "CHF"
    "GBP" -> "£"
    else -> "€"
  }
}

/**
 * Null or unparseable text gives 0.0. For example, "12.5" gives 12.5 and "abc" gives 0.0.
 */
fun safeStringToDouble(value: String?): Double {
  return value?.toDoubleOrNull() ?: 0.0
}

/**
 * Returns null when there is no POIScreen instance or it has no current location.
 */
fun calculateDistance(latitude: Double, longitude: Double): String? {
  val poiScreen = POIScreen.instance
  val currentLocation = poiScreen?.currentLocation
  if (currentLocation != null) {
    val destinationLocation = Location("distance")
    destinationLocation.latitude = latitude
    destinationLocation.longitude = longitude
    // distanceTo returns meters. For example, 16090 m becomes 16.09 km, and 16.09 / 1.609 gives
    // 10.0 miles.
    val distanceInKm =
      currentLocation.distanceTo(destinationLocation) / 1000 // Distance in kilometers
    val distanceInMiles = distanceInKm / 1.609

    val format = "%.1f"
    var distance = 0f
    // Only the exact value "mil" selects miles. Any other unit falls back to kilometers.
    if (MyCarAppService.distanceUnit == "mil") {
      distance = distanceInMiles.toFloat()
    } else {
      distance = distanceInKm.toFloat()
    }

    // Formats to one decimal using the default locale, so the separator may be a comma. For
    // example, 16.09 km becomes "16.1".
    return String.format(format, distance)
  }
  return null
}

fun findElementInWritableArray(
  writableArray: ReadableArray,
  searchKey: String,
  searchValue: String
): ReadableMap? {
  for (i in 0 until writableArray.size()) {
    val writableMap: ReadableMap = writableArray.getMap(i)
    // Only string values are compared. The first matching map is returned, and null is returned
    // when none matches.
    if (writableMap.hasKey(searchKey) && writableMap.getType(searchKey) == ReadableType.String) {
      val value = writableMap.getString(searchKey)
      if (value == searchValue) {
        return writableMap
      }
    }
  }
  return null
}

fun filterReadableArrayByValue(
  readableArray: ReadableArray,
  searchKey: String,
  searchValue: Any
): WritableArray {
  val filteredArray = Arguments.createArray()

  for (i in 0 until readableArray.size()) {
    val item: ReadableMap = readableArray.getMap(i)
    if (item.hasKey(searchKey) && item.getType(searchKey) == ReadableType.String) {
      val value = item.getString(searchKey)
      // searchValue is an Any compared by equality with a String, so only a String searchValue can
      // ever match.
      if (value == searchValue) {
        filteredArray.pushMap(cloneReadableMap(item))
      }
    }
  }

  return filteredArray
}

private fun cloneReadableMap(readableMap: ReadableMap): WritableMap {
  val newMap = Arguments.createMap()
  val keySetIterator: ReadableMapKeySetIterator = readableMap.keySetIterator()

  while (keySetIterator.hasNextKey()) {
    val key = keySetIterator.nextKey()
    // Each type is copied with its matching put. Nested maps and arrays are cloned recursively
    // rather than shared.
    when (readableMap.getType(key)!!) {
      ReadableType.Null -> newMap.putNull(key)
      ReadableType.Boolean -> newMap.putBoolean(key, readableMap.getBoolean(key))
      // Every number is stored as a double, so an integer such as 3 is copied as 3.0.
      ReadableType.Number -> newMap.putDouble(key, readableMap.getDouble(key))
      ReadableType.String -> newMap.putString(key, readableMap.getString(key))
      ReadableType.Map -> newMap.putMap(key, cloneReadableMap(readableMap.getMap(key)!!))
      ReadableType.Array -> newMap.putArray(key, cloneReadableArray(readableMap.getArray(key)!!))
    }
  }

  return newMap
}

private fun cloneReadableArray(readableArray: ReadableArray): WritableArray {
  val newArray = Arguments.createArray()

  for (i in 0 until readableArray.size()) {
    when (readableArray.getType(i)!!) {
      ReadableType.Null -> newArray.pushNull()
      ReadableType.Boolean -> newArray.pushBoolean(readableArray.getBoolean(i))
      ReadableType.Number -> newArray.pushDouble(readableArray.getDouble(i))
      ReadableType.String -> newArray.pushString(readableArray.getString(i))
      ReadableType.Map -> newArray.pushMap(cloneReadableMap(readableArray.getMap(i)!!))
      ReadableType.Array -> newArray.pushArray(cloneReadableArray(readableArray.getArray(i)!!))
    }
  }

  return newArray
}
