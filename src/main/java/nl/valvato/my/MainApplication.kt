/*
 * Acts as the React Native application. getReactNativeHost returns one host, held for the
 * Application's lifetime, whose package list puts the car, payment, SMS code and captcha modules
 * on the bridge.
 */
package nl.valvato.my

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import nl.dravarix.HCaptchaPackage
import nl.valleren.otpretriever.RNOtpRetrieverPackage
import nl.valleren.rctadyen.AdyenPackage
import nl.valvato.common.AutoPackage

class MainApplication : Application(), ReactApplication {
  private val host = object : ReactNativeHost(this) {
    override fun getPackages(): List<ReactPackage> =
      listOf(AutoPackage(), AdyenPackage(), RNOtpRetrieverPackage(), HCaptchaPackage())
  }

  override fun getReactNativeHost(): ReactNativeHost = host
}
