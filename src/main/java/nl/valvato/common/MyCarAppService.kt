/*
 * Runs the car app service, which starts the app's React Native instance for the car and hosts
 * static helpers that the car screens share. At construction the service stores itself in the
 * companion. onCreate then fills the React instance manager and a private preferences file that
 * sendEvent, storeValue and getStoredValue read, so these helpers need onCreate to have run first.
 * onCreateSession starts the JS application and reports an opened event. It returns a session
 * whose first screen depends on the location permission and a stored seenFeedback flag. Companion
 * fields such as stations, chargerFilter, distanceUnit and carInfo hold state shared with the
 * screens.
 */
package nl.valvato.common

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import androidx.car.app.CarAppService
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.Session
import androidx.car.app.hardware.CarHardwareManager
import androidx.car.app.hardware.common.CarValue
import androidx.car.app.hardware.info.CarInfo
import androidx.car.app.hardware.info.EnergyProfile
import androidx.car.app.validation.HostValidator
import androidx.core.content.ContextCompat
import com.facebook.react.ReactApplication
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.ReactInstanceManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.appregistry.AppRegistry
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.modules.core.TimingModule

class MyCarAppService : CarAppService() {
    private lateinit var mReactInstanceManager: ReactInstanceManager
    private lateinit var sharedPrefs: SharedPreferences
    /**
     * This listener is kept in a field so the same reference can be unregistered in onDestroy,
     * because SharedPreferences keeps only weak references to its listeners.
     */
    private val listener =
            SharedPreferences.OnSharedPreferenceChangeListener { sharedPrefs, key ->
                // Handle changes here
                when (key) {
                    "seenFeedback" -> {
                        Log.d("MyService", "Value for 'seenFeedback' changed to: ${sharedPrefs.getString(key, "default_value")}")
                    }
                }
            }
    override fun createHostValidator(): HostValidator {
        // Debuggable builds accept any host. Other builds accept only the hosts listed in the car
        // library's sample allowlist resource.
        return if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            HostValidator.ALLOW_ALL_HOSTS_VALIDATOR
        } else {
            HostValidator.Builder(applicationContext)
                .addAllowedHosts(androidx.car.app.R.array.hosts_allowlist_sample)
                .build()
        }
    }

    init {
        // This runs at construction, before onCreate, so the companion helpers can reach this
        // object. Its lateinit fields stay unset until onCreate.
        instance = this
    }
    companion object {
        /**
         * This stays null until the first screen is created. It is set in onCreateScreen.
         */
        var carInfo: CarInfo? = null
            private set

        private var carContextRN: CarContext? = null
        private lateinit var instance: MyCarAppService
        /**
         * FiltersScreen replaces this array with an empty one whenever a filter is chosen.
         */
        var stations: ReadableArray = Arguments.createArray()
        var chargerFilter: String? = null
        var distanceUnit: String = "km"

        /**
         * If the React context is not yet created, the event is dropped without notice.
         */
        fun sendEvent(eventName: String, data: WritableNativeMap) {
            val reactInstanceManager = instance.mReactInstanceManager
            val reactContext = reactInstanceManager.currentReactContext
            if (reactContext != null) {
                reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                    ?.emit(eventName, data)
            }
        }

        fun storeValue(key: String, value: String) {
            val sharedPrefs = instance.sharedPrefs
            val editor = sharedPrefs.edit()
            editor.putString(key, value)
            // apply writes the value in the background. The change listener registered in onCreate
            // is notified of the change.
            editor.apply()
        }

        fun getStoredValue(key: String, defaultValue: String): String {
            val sharedPrefs = instance.sharedPrefs
            // The Elvis operator keeps the return type non-null even though getString is declared
            // nullable.
            return sharedPrefs.getString(key, defaultValue) ?: defaultValue
        }
    }

    override fun onCreate() {
        super.onCreate()
        // This cast requires the Android Application class to implement ReactApplication.
        // Otherwise it throws ClassCastException.
        val application: ReactApplication = instance.application as ReactApplication
        mReactInstanceManager = application.reactNativeHost.reactInstanceManager
        sharedPrefs = applicationContext.getSharedPreferences("AutoRN", Context.MODE_PRIVATE)
        sharedPrefs.registerOnSharedPreferenceChangeListener(listener)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregister the listener when your service is destroyed
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(listener)

        // send analytics event
        val dataToSend = WritableNativeMap().apply {
            putString("name", "in_car_app.backgrounded")
        }
        sendEvent("sendAnalytics", dataToSend)
    }

    /**
     * If no React context exists yet, one is built in the background and the JS app starts once it
     * is ready. Otherwise the JS app starts at once.
     */
    private fun runJsApplication() {
        val reactContext = mReactInstanceManager.currentReactContext
        if (reactContext == null) {
            Log.d("CarAppService", "runJsApplication")
            mReactInstanceManager.addReactInstanceEventListener(
                object : ReactInstanceEventListener {
                    override fun onReactContextInitialized(reactContext: ReactContext) {
                        Log.d("CarAppService", "onReactContextInitialized")
                        invokeStartTask(reactContext)
                        // The listener removes itself so that a later context initialisation does
                        // not start the application a second time.
                        mReactInstanceManager.removeReactInstanceEventListener(this)
                    }
                })
            mReactInstanceManager.createReactContextInBackground()
        } else {
            invokeStartTask(reactContext)
        }
    }

    private fun invokeStartTask(reactContext: ReactContext?) {
        if (reactContext == null) {
            return
        }
        val catalystInstance = reactContext.catalystInstance
        val appParams = WritableNativeMap().apply {
            putDouble("rootTag", 1.0)
            // initialProps is always an empty map.
            putMap("initialProps", Arguments.fromBundle(Bundle.EMPTY))
        }
        // The JS side must have registered its app under the name androidAutoRN for runApplication
        // to find it.
        catalystInstance.getJSModule(AppRegistry::class.java)
            .runApplication("androidAutoRN", appParams)
        val timings =
            reactContext.getNativeModule(TimingModule::class.java)
        // This resumes the timing module, which keeps JS timers paused until the host reports a
        // resume.
        timings!!.onHostResume()
    }

    override fun onCreateSession(): Session {
        Log.d("CarAppService", "onCreateSession")
        runJsApplication()
        // when app is pushed to foreground send analytics event
        val dataToSend = WritableNativeMap().apply {
            putString("name", "in_car_app.opened")
        }
        sendEvent("sendAnalytics", dataToSend)

        return object : Session() {
            override fun onCreateScreen(intent: Intent): Screen {
                // Energy data arrives later on the main thread through onProfileAvailable. That
                // callback only logs the connector types.
                carInfo = carContext.getCarService(CarHardwareManager::class.java).carInfo
                val executor = ContextCompat.getMainExecutor(carContext)
                carInfo?.fetchEnergyProfile(executor) { data: EnergyProfile ->
                    onProfileAvailable(data)
                }
                carContextRN = carContext
                // The permission check comes first, so a missing location permission always shows
                // PermissionScreen whatever the feedback flag holds. Next, POIScreen opens if
                // seenFeedback is stored as "true", and ProvideFeedbackScreen opens otherwise.
                val initialScreen: Screen =
                        // check if app has access to location services permission
                        if (carContext.packageManager.checkPermission(android.Manifest.permission.ACCESS_FINE_LOCATION,
                                carContext.packageName) == PackageManager.PERMISSION_DENIED
                        )
                            PermissionScreen(carContext)

                        // check if user has already seen the feedback screen
                        else if (getStoredValue("seenFeedback", "false") == "true")
                            POIScreen(carContext)

                        // else show the feedback screen to invite new feature feedback from user
                        else ProvideFeedbackScreen(carContext)

                // if this is the first time the app opens we need to ask for permission granting:
                return initialScreen
            }
        }
    }

    private fun onProfileAvailable(data: EnergyProfile) {
        // A status other than success yields its status word. On success the connector list is
        // converted instead, so [EVCONNECTOR_TYPE_CHADEMO] logs "[CHAdeMo fast charger
        // connector]".
        val availableTypes = carValueStatus(data.evConnectorTypes.status)
            ?: getEvConnectorType(data.evConnectorTypes.value!!)
        Log.d("TAG", "Received energy profile: $availableTypes")
    }

    /**
     * Each connector constant becomes one label, and codes it does not match become "unknown". The
     * list prints in bracketed form, and an empty input gives "[]".
     */
    private fun getEvConnectorType(connectorTypes: List<Int>): String {
        val availableConnectors: MutableList<String> = emptyList<String>().toMutableList()
        for (connector in connectorTypes) {
            when (connector) {
                EnergyProfile.EVCONNECTOR_TYPE_J1772 -> availableConnectors.add("Connector type SAE J1772")
                EnergyProfile.EVCONNECTOR_TYPE_MENNEKES -> availableConnectors.add("IEC 62196 Type 2 connector")
                EnergyProfile.EVCONNECTOR_TYPE_CHADEMO -> availableConnectors.add("CHAdeMo fast charger connector")
                EnergyProfile.EVCONNECTOR_TYPE_COMBO_1 -> availableConnectors.add("Combined Charging System Combo 1")
                EnergyProfile.EVCONNECTOR_TYPE_COMBO_2 -> availableConnectors.add("Combined Charging System Combo 2")
                EnergyProfile.EVCONNECTOR_TYPE_TESLA_ROADSTER -> availableConnectors.add("Connector of Tesla Roadster")
                EnergyProfile.EVCONNECTOR_TYPE_TESLA_HPWC -> availableConnectors.add("High Power Wall Charger of Tesla")
                EnergyProfile.EVCONNECTOR_TYPE_TESLA_SUPERCHARGER -> availableConnectors.add("Supercharger of Tesla")
                EnergyProfile.EVCONNECTOR_TYPE_GBT -> availableConnectors.add("GBT_AC Fast Charging Standard")
                EnergyProfile.EVCONNECTOR_TYPE_GBT_DC -> availableConnectors.add("GBT_DC Fast Charging Standard")
                EnergyProfile.EVCONNECTOR_TYPE_SCAME -> availableConnectors.add("IEC_TYPE_3_AC connector")
                EnergyProfile.EVCONNECTOR_TYPE_OTHER -> availableConnectors.add("other")
                else -> availableConnectors.add("unknown")
            }
        }
        return availableConnectors.toString()
    }

    private fun carValueStatus(value: Int): String? {
        return when (value) {
            CarValue.STATUS_UNKNOWN -> "unknown"
            CarValue.STATUS_UNIMPLEMENTED -> "unimplemented"
            // Null marks success, which makes the caller's Elvis operator go on to read the
            // connector values.
            CarValue.STATUS_SUCCESS -> null
            else -> "unavailable"
        }
    }
}
