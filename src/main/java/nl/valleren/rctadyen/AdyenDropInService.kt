/*
 * Connects the Adyen Drop-in service to React Native. Drop-in's payment and details requests go to
 * JavaScript as didSubmit and didProvide events. JavaScript's answers come back through the
 * companion functions, which turn them into Drop-in results or into didComplete and didFail
 * events. The companion keeps the most recently built service in a static field so that these
 * static calls, made from AdyenModule, can reach the running service. Each path reads the current
 * React context from the host application and asserts that one exists.
 */
package nl.valleren.rctadyen

import android.util.Log

import com.adyen.checkout.components.ActionComponentData
import com.adyen.checkout.components.PaymentComponentState
import com.adyen.checkout.dropin.service.DropInService
import com.adyen.checkout.dropin.service.DropInServiceResult
import com.adyen.checkout.redirect.RedirectComponent
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

import nl.valvato.my.MainApplication

import org.json.JSONObject

class AdyenDropInService : DropInService() {

  companion object {
    private const val TAG = "AdyenDropInService"

    /**
     * Set in init, so it always points to the most recently constructed service. Companion calls
     * made before any service exists find null here.
     */
    private var instance: AdyenDropInService? = null
    private val jsonconvert = JsonConversionModule()

    /**
     * Ends the Drop-in flow with a Finished result. It does nothing when no service has been
     * constructed.
     */
    fun handleFinished() {
      Log.d(TAG, "[AdyenDropIn] handleFinished")
      instance?.let { inst ->
        inst.sendResult(DropInServiceResult.Finished("SUCCESS"))
      }
    }

    fun handleError(data: String) {
      Log.d(TAG, "[AdyenDropIn] handleError")
      println(data)

      val application = instance?.application as MainApplication
      val reactNativeHost = application.reactNativeHost
      // Fails when there is no active React context
      reactNativeHost.reactInstanceManager.currentReactContext!!
    }

    fun handleAsyncResponse(response: ReadableMap) {
      val application = instance?.application as MainApplication
      val reactNativeHost = application.reactNativeHost
      val reactContext = reactNativeHost.reactInstanceManager.currentReactContext!!

      val resultCode = response.getString("resultCode")
      // Only resultCode is sent to JavaScript, whichever event is emitted.
      val params = Arguments.createMap().apply {
        putString("resultCode", resultCode)
      }
      Log.d(TAG, "[AdyenDropIn] handleAsyncResponse - $resultCode")

      // Codes in the first group either hand the next action back to Drop-in or, when the response
      // has no action, emit didComplete and finish with the whole response as JSON. The failure
      // group only emits didFail and sends no Drop-in result. Any other code, a missing one
      // included, does nothing beyond logging.
      when (resultCode) {
        "Received",
        "IdentifyShopper",
        "PresentToShopper",
        "Authorised",
        "RedirectShopper",
        "ChallengeShopper",
        "Pending" -> {
          Log.d(TAG, "[AdyenDropIn] handleAsyncResponse")

          val actionMap = response.getMap("action")
          if (actionMap != null) {
            // The action map is serialized back into a JSON string because the Action result is
            // built from a string here.
            instance?.sendResult(DropInServiceResult.Action(JSONObject(actionMap.toHashMap()).toString()))
          } else {
            Log.d(TAG, "[AdyenDropIn] didComplete")
            instance?.sendEvent(reactContext, "didComplete", params)
            instance?.sendResult(DropInServiceResult.Finished(JSONObject(response.toHashMap()).toString()))
          }
        }

        "Cancelled",
        "Refused",
        "Error" -> {
          Log.d(TAG, "[AdyenDropIn] didComplete with error - ResultCode: $resultCode")
          instance?.sendEvent(reactContext, "didFail", params)
        }
      }
    }
  }

  init {
    instance = this
  }

  private fun sendEvent(reactContext: ReactContext, eventName: String, params: WritableMap) {
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(eventName, params)
  }

  override fun onDetailsCallRequested(
    actionComponentData: ActionComponentData,
    actionComponentJson: JSONObject
  ) {
    Log.d(TAG, "[AdyenDropIn] onDetailsCallRequested")
    println("makeDetailsCall")


    val application = this.application as MainApplication
    val reactNativeHost = application.reactNativeHost
    val reactContext = reactNativeHost.reactInstanceManager.currentReactContext!!

    // Only the "details" object is forwarded to JavaScript. The org.json get throws if the key is
    // missing, and the cast throws if the value is not an object.
    val detailsJson = actionComponentJson.get("details") as JSONObject

    sendEvent(reactContext, "didProvide", jsonconvert.convertJsonToMap(detailsJson))
  }

  override fun onPaymentsCallRequested(
    paymentComponentState: PaymentComponentState<*>,
    paymentComponentJson: JSONObject
  ) {
    Log.d(TAG, "[AdyenDropIn] onPaymentsCallRequested")


    val application = this.application as MainApplication
    val reactNativeHost = application.reactNativeHost
    val reactContext = reactNativeHost.reactInstanceManager.currentReactContext

    // Adds the URL that Drop-in redirects back to, derived from the React context, before
    // JavaScript makes the payments call with this JSON.
    val returnUrl = RedirectComponent.getReturnUrl(reactContext!!)

    paymentComponentJson.put("returnUrl", returnUrl)

    sendEvent(reactContext, "didSubmit", jsonconvert.convertJsonToMap(paymentComponentJson))
  }
}
