/*
 * Tests the payment bridge module against a live MainActivity and the drop-in service. @Before
 * creates both and collects each drop-in result into results on the service's scope. Tests call
 * the module or the service, then read the JS events from jsCalls and the results list. Covered
 * are the drop-in launch, payments and details calls reaching JS, actions, completions and
 * failures coming back from JS, stopping, and the JSON conversion round trip.
 */
package nl.valleren.rctadyen

import android.os.Looper
import com.adyen.checkout.components.ActionComponentData
import com.adyen.checkout.components.GenericComponentState
import com.adyen.checkout.components.model.payments.request.GenericPaymentMethod
import com.adyen.checkout.components.model.payments.request.PaymentComponentData
import com.adyen.checkout.components.model.payments.request.PaymentMethodDetails
import com.adyen.checkout.dropin.service.BaseDropInServiceResult
import com.adyen.checkout.dropin.service.DropInServiceResult
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.ReadableMap
import kotlinx.coroutines.launch
import nl.valvato.my.MainActivity
import nl.valvato.my.MainApplication
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PaymentsTest {
  private lateinit var activity: MainActivity
  private lateinit var js: CatalystInstance
  private lateinit var service: AdyenDropInService
  private val results = mutableListOf<BaseDropInServiceResult>()
  private val adyen get() = js.getNativeModule("AdyenReactNative") as AdyenModule

  /** The app runs with MainActivity in front; the drop-in has bound its service and listens for results. */
  @Before
  fun startAppAndDropInService() {
    activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    js = (activity.application as MainApplication).reactNativeHost.reactInstanceManager.currentReactContext!!.catalystInstance
    service = Robolectric.buildService(AdyenDropInService::class.java).create().get()
    // launch runs on the service's own scope, and the idle that follows lets the collector
    // subscribe before any test sends a result.
    service.launch { service.observeResult { results.add(it) } }
    idle()
  }

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /**
   * Payloads of every emit call with the given event name, in the order JS received them.
   */
  private fun events(name: String) = js.jsCalls.filter { it.method == "emit" && it.arguments[0] == name }.map { it.arguments[1] as ReadableMap }

  private fun dropInAction(response: Map<String, Any>) {
    adyen.dropInAction(Arguments.makeNativeMap(response))
    idle()
  }

  @Test
  fun startDropInOpensAdyensDropIn() {
    adyen.startDropIn(Arguments.makeNativeMap(mapOf("paymentMethods" to listOf(
      mapOf("type" to "scheme", "name" to "Cards", "brands" to listOf("visa", "mc"))))))
    assertEquals("com.adyen.checkout.dropin.ui.DropInActivity", shadowOf(activity).nextStartedActivity.component!!.className)
  }

  @Test
  fun paymentsAndDetailsCallsReachJs() {
    val data = PaymentComponentData<PaymentMethodDetails>().apply { paymentMethod = GenericPaymentMethod("klarna") }
    // The payments request reaches JS as one didSubmit event carrying the method type and the
    // return URL the app sends for this package.
    service.requestPaymentsCall(GenericComponentState(data, true, true))
    idle()
    val submit = events("didSubmit").single()
    assertEquals("klarna", submit.getMap("paymentMethod")!!.getString("type"))
    assertEquals("adyencheckout://nl.valvato.my", submit.getString("returnUrl"))

    // The action details reach JS unchanged as a didProvide payload.
    service.requestDetailsCall(ActionComponentData().apply { details = JSONObject("""{"redirectResult":"X1"}""") })
    idle()
    assertEquals(hashMapOf<String, Any>("redirectResult" to "X1"), events("didProvide").single().toHashMap())
  }

  @Test
  fun dropInActionContinuesCompletesOrFails() {
    // RedirectShopper with an action continues the drop-in with that action instead of finishing
    // it.
    dropInAction(mapOf("resultCode" to "RedirectShopper",
      "action" to mapOf("type" to "redirect", "paymentMethodType" to "ideal", "url" to "https://bank.example/pay", "method" to "GET")))
    assertEquals("redirect", (results.single() as DropInServiceResult.Action).action.type)

    // Authorised tells JS through didComplete and finishes the drop-in with the whole response as
    // JSON text.
    dropInAction(mapOf("resultCode" to "Authorised"))
    assertEquals("Authorised", events("didComplete").single().getString("resultCode"))
    assertEquals("""{"resultCode":"Authorised"}""", (results[1] as DropInServiceResult.Finished).result)

    // Refused tells JS through didFail and sends no drop-in result, so the list still holds two.
    dropInAction(mapOf("resultCode" to "Refused"))
    assertEquals("Refused", events("didFail").single().getString("resultCode"))
    assertEquals(2, results.size)
  }

  @Test
  fun stopDropInFinishesWithSuccess() {
    adyen.stopDropIn()
    idle()
    assertEquals("SUCCESS", (results.single() as DropInServiceResult.Finished).result)
  }

  @Test
  fun conversionKeepsNestingNumbersBooleansAndNulls() {
    val convert = JsonConversionModule()
    // The input mixes a nested object, an array holding a string, a double, a boolean, a null and
    // an object with its own array, and a top-level null.
    val json = JSONObject("""{"amount":{"value":1000,"currency":"EUR"},"items":["visa",1.5,true,null,{"ids":[7]}],"none":null}""")
    val map = convert.convertJsonToMap(json)
    // 1000 comes back through getInt after travelling as a double.
    assertEquals(1000, map.getMap("amount")!!.getInt("value"))
    assertEquals(true, map.getArray("items")!!.getBoolean(2))
    assertEquals(7, map.getArray("items")!!.getMap(4).getArray("ids")!!.getInt(0))
    assertEquals(true, map.isNull("none"))
    // Converting back prints the same JSON text, so nesting, key order and value kinds survive
    // both conversions.
    assertEquals(json.toString(), convert.convertMapToJson(map).toString())
  }
}
