/*
 * Hands React Native one native module, a new AdyenModule built on the given React context.
 */
package nl.valleren.rctadyen

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class AdyenPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(AdyenModule(reactContext))
}
