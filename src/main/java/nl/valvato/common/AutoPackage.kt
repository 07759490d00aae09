/*
 * Gives React Native the car app's single native module, an AutoModule created on the given React
 * context.
 */
package nl.valvato.common

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class AutoPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(AutoModule(reactContext))
}
