/*
 * Exposes Adyen Drop-in to JavaScript as the AdyenReactNative native module. startDropIn turns the
 * payment methods map from JavaScript into Adyen's response model. It then launches Drop-in with
 * card settings and AdyenDropInService as the service. dropInAction and stopDropIn pass the
 * server's answers and the end of the flow to that service's companion functions, so they rely on
 * a service already created by a started Drop-in.
 */
package nl.valleren.rctadyen

import android.app.Activity
import android.content.Intent
import android.util.Log

import com.adyen.checkout.card.CardConfiguration
import com.adyen.checkout.components.model.PaymentMethodsApiResponse
import com.adyen.checkout.core.api.Environment
import com.adyen.checkout.dropin.DropIn
import com.adyen.checkout.dropin.DropInConfiguration
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap

import java.util.Locale

import nl.valvato.my.MainActivity
import nl.valvato.my.R

import org.json.JSONException

class AdyenModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  private val TAG = "AdyenDropInService"
  /**
   * Assigned in startDropIn. As a lateinit property, reading it before that call throws.
   */
  lateinit var resultIntent: Intent
  var jsonconvert: JsonConversionModule = JsonConversionModule()

  private fun getEnvironment(): Environment {
    return if ("production" == "staging") Environment.TEST else Environment.EUROPE
  }

  @ReactMethod
  @Throws(JSONException::class)
  fun startDropIn(paymentMethods: ReadableMap) {
    Log.d(TAG, "[AdyenDropIn] startDropIn")

    // The map goes through JSON into Adyen's model. Malformed data surfaces as the declared
    // JSONException.
    val jsonObj = jsonconvert.convertMapToJson(paymentMethods)
    val deserializedData = PaymentMethodsApiResponse.SERIALIZER.deserialize(jsonObj)
    val clientKey = getClientKey()

    // The card form hides the store-payment option, requires the holder name and uses the device's
    // default locale.
    val cardConfiguration =
      CardConfiguration.Builder(reactApplicationContext, clientKey)
        .setEnvironment(getEnvironment())
        .setShowStorePaymentField(false)
        .setHolderNameRequired(true)
        .setShopperLocale(Locale.getDefault())
        .build()

    resultIntent = Intent(reactApplicationContext, MainActivity::class.java)

    val dropInConfiguration = DropInConfiguration.Builder(
      this.reactApplicationContext,
      AdyenDropInService::class.java,
      getClientKey()
    ).setEnvironment(getEnvironment())
      .setShopperLocale(Locale.getDefault())
      .addCardConfiguration(cardConfiguration)
      .build()

    // The cast throws when no activity is currently attached to the module.
    DropIn.startPayment(this.currentActivity as Activity, deserializedData, dropInConfiguration)
  }

  @ReactMethod
  fun dropInAction(response: ReadableMap) {
    Log.d(TAG, "[AdyenDropIn] Called dropInAction")
    // Any exception raised while handling the response is passed on, as its message, to
    // handleError.
    try {
      AdyenDropInService.handleAsyncResponse(response)
    } catch (e: Exception) {
      AdyenDropInService.handleError(e.localizedMessage!!)
    }
  }

  @ReactMethod
  fun stopDropIn() {
    Log.d(TAG, "[AdyenDropIn] stopDropIn")
    AdyenDropInService.handleFinished()
  }

  private fun getClientKey(): String {
    // The same resource key is used for both the card and the Drop-in configuration.
    return reactApplicationContext.getString(R.string.ADYEN_PUBLIC_KEY)
  }

  override fun getName() = "AdyenReactNative"
}
