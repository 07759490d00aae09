/*
 * React Native bridge module through which JavaScript pushes station data, the charger filter and
 * the distance unit into shared static fields that the car screens read. Each setter stores its
 * value first and then invalidates the screen currently registered, so that screen rebuilds its
 * template from the new state. When no screen is registered, the refresh is skipped.
 */
package nl.valvato.common

import android.util.Log
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

class AutoModule(reactContext: ReactApplicationContext): ReactContextBaseJavaModule(reactContext) {

    private val TAG = "AutoModule"

    /**
     *本地方法
     * 发送消息到 RN
     * @param eventName 事件类型
     * @param data 消息的内容
     */
    private fun sendEvent(eventName: String, data: String) {
        reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, data)
    }

    /**
     * RN 调用
     * 传入电站 list
     * 刷新电站列表
     */
    @ReactMethod
    fun loadStations(data: ReadableArray) {
        // The array is stored before invalidating so the rebuilt POI list already sees it; the
        // safe call skips the refresh when no POI screen exists.
        MyCarAppService.stations = data;
        POIScreen.instance?.invalidate();
        Log.d(TAG, "loadStations ${data.size()}");
    }

    /**
     * RN 调用
     * 传入电站详情
     * 刷新详情页面
     */
    @ReactMethod
    fun loadSingleStation(data: ReadableMap) {
        DetailsScreen.singleStation = data;
        DetailsScreen.instance?.invalidate();
        Log.d(TAG, "LoadSingleStation")
    }

    /**
     * RN 调用
     * 传入充电口类型
     * 过滤充电口
     */
    @ReactMethod
    fun selectCharger(charger: ReadableMap) {
        val ac = charger.getBoolean("ACValue")
        val chademo = charger.getBoolean("CHAValue")
        val ccs = charger.getBoolean("CCSValue")
        // Only one filter is kept, with AC ahead of CHAdeMO and CHAdeMO ahead of CCS:
        // {ACValue:false, CHAValue:true, CCSValue:true} yields "CHAValue", and all false clears
        // the filter so every type is shown. These strings are the ones DetailsScreen compares
        // against.
        if (ac) {
            MyCarAppService.chargerFilter = "ACValue";
        } else if (chademo) {
            MyCarAppService.chargerFilter = "CHAValue";
        } else if (ccs) {
            MyCarAppService.chargerFilter = "CCSValue";
        } else {
            MyCarAppService.chargerFilter = null;
        }
        POIScreen.instance?.invalidate();
    }

    /**
     * RN 调用
     * 传入距离单位
     * 转换距离单位
     */
    @ReactMethod
    fun updateDistanceUnit(unit: String) {
        // Both screens are refreshed because both render distances with this unit.
        MyCarAppService.distanceUnit = unit
        POIScreen.instance?.invalidate()
        DetailsScreen.instance?.invalidate()
    }

    /**
     * Needed by the JavaScript NativeEventEmitter; no native listener state is kept.
     */
    @ReactMethod
    fun addListener(eventName: String) {
    }

    @ReactMethod
    fun removeListeners(count: Int) {
    }

    override fun getName(): String {
        // JavaScript reaches this module under this name.
        return "AutoRN"
    }
}
