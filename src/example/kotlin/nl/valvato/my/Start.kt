/*
 * Runs the whole app once under Robolectric. MainActivity brings up the React context, and
 * onJsCall answers the events the native modules emit. A testing car context opens a
 * MyCarAppService session, which is then driven through a location fix, station details,
 * navigation and filters. The same React instance then serves the payment drop-in, the captcha
 * module and the SMS code retriever. Every module lookup and JS answer goes through the js field
 * set in start(), and each action is followed by idle() so work posted to the main looper has run
 * before anything is printed.
 */
package nl.valvato.my

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.Signature
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.car.app.OnDoneCallback
import androidx.car.app.ScreenManager
import androidx.car.app.hardware.CarHardwareManager
import androidx.car.app.hardware.common.CarValue
import androidx.car.app.hardware.common.OnCarDataAvailableListener
import androidx.car.app.hardware.info.CarInfo
import androidx.car.app.hardware.info.EnergyProfile
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.PaneTemplate
import androidx.car.app.model.PlaceListMapTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestCarContext
import androidx.lifecycle.Lifecycle
import com.adyen.checkout.components.GenericComponentState
import com.adyen.checkout.components.model.payments.request.GenericPaymentMethod
import com.adyen.checkout.components.model.payments.request.PaymentComponentData
import com.adyen.checkout.components.model.payments.request.PaymentMethodDetails
import com.adyen.checkout.dropin.service.DropInServiceResult
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import kotlinx.coroutines.launch
import nl.dravarix.HCaptchaModule
import nl.valleren.otpretriever.RNOtpRetrieverModule
import nl.valleren.rctadyen.AdyenDropInService
import nl.valleren.rctadyen.AdyenModule
import nl.valvato.common.AutoModule
import nl.valvato.common.MyCarAppService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.concurrent.Executor

/**
 * The app's start: Robolectric is Android, androidx.car.app's app-testing is the car host, and this
 * example plays the JS app and Adyen's drop-in. It prints what comes back, step by step.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
  private val app = RuntimeEnvironment.getApplication() as MainApplication
  private lateinit var js: CatalystInstance

  /**
   * One station per status. onJsCall hands out the whole list for a fetch and the entry with the
   * requested id for a details request.
   */
  private val stations = listOf(
    station(101, "Dam Square", "AVAILABLE", 52.3731, 4.8926, "Dam 1", "1012 JS"),
    station(102, "Central Station", "OCCUPIED", 52.3791, 4.9003, "Stationsplein 1", "1012 AB"),
    station(103, "Museumplein", "MAINTENANCE", 52.3579, 4.8812, "Museumplein 6", "1071 DJ"))

  /**
   * Coordinates are strings, as the JS app sends them. chargerAvailableCount comes from the id:
   * 101 has 2, 102 has 3 and 103 has 4 of 6 free. Every station carries the same three connectors.
   */
  private fun station(id: Int, name: String, status: String, lat: Double, long: Double, street: String, postalCode: String) = mapOf(
    "id" to id, "name" to name, "status" to status, "chargerCount" to 6, "chargerAvailableCount" to id - 99,
    "fastestCharger" to 150, "coordinates" to mapOf("lat" to "$lat", "long" to "$long"),
    "pricePerKwh" to 0.49, "currency" to "EUR", "goldMemberDiscount" to "5%",
    "address" to mapOf("street" to street, "postalCode" to postalCode, "city" to "Amsterdam"),
    "connectors" to listOf(
      mapOf("type" to "IEC_62196_T2_COMBO", "speed" to "50", "totalCount" to 2, "availableCount" to 1),
      mapOf("type" to "IEC_62196_T2_COMBO", "speed" to "150", "totalCount" to 2, "availableCount" to 2),
      mapOf("type" to "IEC_62196_T2", "speed" to "22", "totalCount" to 2, "availableCount" to 0)))

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  private fun step(title: String) = println("\n== $title")

  private fun module(name: String) = js.getNativeModule(name)

  /** The JS app: prints every event it receives and answers the ones it handles. */
  private fun onJsCall(call: CatalystInstance.JSCall) {
    println("JS <- ${call.module}.${call.method} ${call.arguments}")
    // Only emit calls carry app events. Argument 0 is the event name and argument 1 the payload,
    // which as? turns into null when it is not a map.
    if (call.method != "emit") return
    val data = call.arguments[1] as? ReadableMap
    // Each handled event gets the answer the phone's JS would give: the station list, the station
    // whose id matches (first throws when none does), the chosen filters passed straight back, or
    // an Authorised payment result.
    when (call.arguments[0]) {
      "fetchStations" -> (module("AutoRN") as AutoModule).loadStations(Arguments.makeNativeArray(stations))
      "loadStationDetails" -> (module("AutoRN") as AutoModule).loadSingleStation(
        Arguments.makeNativeMap(stations.first { it["id"] == data!!.getInt("id") }))
      "chargerFilterSelected" -> (module("AutoRN") as AutoModule).selectCharger(data!!.getMap("chargerFilters")!!)
      "didSubmit" -> (module("AdyenReactNative") as AdyenModule).dropInAction(
        Arguments.makeNativeMap(mapOf("resultCode" to "Authorised", "pspReference" to "PSP0001")))
    }
  }

  private fun describe(template: Template): String = when (template) {
    is MessageTemplate -> "Message: ${template.message} | actions: ${template.actions.map { it.title }}"
    is PlaceListMapTemplate -> "Map: ${template.title} (loading ${template.isLoading})" +
      (template.itemList?.items ?: emptyList()).joinToString("") { describe(it as Row) }
    is PaneTemplate -> "Pane: ${template.title} (loading ${template.pane.isLoading})" +
      template.pane.rows.joinToString("") { describe(it) } + "\n  actions: ${template.pane.actions.map { it.title }}"
    is ListTemplate -> "List:" + template.sectionedLists.joinToString("") { section ->
      " ${section.header}: ${section.itemList.items.map { (it as Row).title }}, selected ${section.itemList.selectedIndex}" }
    else -> template.toString()
  }

  /**
   * A row's own line breaks become " / " so each row stays on one log line. The marker colour is
   * added only when the row carries a place.
   */
  private fun describe(row: Row) = "\n  ${row.title}: ${row.texts.joinToString(" / ") { it.toString().replace("\n", " / ") }}" +
    (row.metadata?.place?.marker?.color?.let { " [marker $it]" } ?: "")

  private val done = object : OnDoneCallback {}

  private val printingPromise = object : Promise {
    override fun resolve(value: Any?) = println("promise resolved: \"$value\"")
    override fun reject(code: String, message: String) = println("promise rejected: $code $message")
    override fun reject(throwable: Throwable) = println("promise rejected: $throwable")
  }

  @Test
  fun start() {
    step("Android starts MainApplication and MainActivity")
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    js = app.reactNativeHost.reactInstanceManager.currentReactContext!!.catalystInstance
    // Calls made before the listener is attached are replayed first, so events sent during startup
    // are printed and answered too.
    js.jsCalls.forEach(::onJsCall)
    js.addJSListener(::onJsCall)
    for (name in listOf("AutoRN", "AdyenReactNative", "RNOtpRetriever", "HCaptchaReactNative")) {
      println("module $name: ${module(name)!!.javaClass.name}")
    }
    println("current activity: ${app.reactNativeHost.reactInstanceManager.currentReactContext!!.currentActivity}")

    step("The car host opens a session of MyCarAppService (location granted, welcome done)")
    // Location is granted and seenFeedback stored before the service starts. The session then
    // opens on the station map, not the permission or welcome screen, as CarAppTest's
    // session-start test shows.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    app.getSharedPreferences("AutoRN", Context.MODE_PRIVATE).edit().putString("seenFeedback", "true").commit()
    val carService = Robolectric.buildService(MyCarAppService::class.java).create()
    val session = carService.get().onCreateSession()
    val carContext = TestCarContext.createCarContext(app)
    val profile = EnergyProfile.Builder().setEvConnectorTypes(CarValue(listOf(2, 5), 0, CarValue.STATUS_SUCCESS)).build()
    // CarInfo is an interface, so a dynamic proxy implements it. fetchEnergyProfile gives the
    // profile to the listener on the executor it was passed, and every other call returns null.
    val carInfo = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(CarInfo::class.java)) { _, method, args ->
      @Suppress("UNCHECKED_CAST")
      if (method.name == "fetchEnergyProfile") (args[0] as Executor).execute {
        (args[1] as OnCarDataAvailableListener<EnergyProfile>).onCarDataAvailable(profile)
      }
      null
    } as CarInfo
    // When the session asks the car context for its CarHardwareManager it gets this one, so its
    // energy profile request reaches the proxy.
    carContext.overrideCarService(CarHardwareManager::class.java, object : CarHardwareManager {
      override fun getCarInfo() = carInfo
    })
    SessionController(session, carContext, Intent()).moveToState(Lifecycle.State.CREATED)
    carContext.lifecycleOwner.registry.currentState = Lifecycle.State.RESUMED
    idle()
    ShadowLog.getLogsForTag("TAG").forEach { println("car log: ${it.msg}") }
    val screens = carContext.getCarService(ScreenManager::class.java)
    val map = screens.top
    println("first screen ${map.javaClass.simpleName}: ${describe(map.onGetTemplate())}")

    step("A location fix is reported at Amsterdam Centraal")
    // Ten seconds pass before the fix, as in CarAppTest's fix(). elapsedRealtimeNanos is set to
    // the current boot clock.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
    shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
      latitude = 52.3779; longitude = 4.8970; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    })
    // The fix makes the app emit fetchStations, which onJsCall answers with the three stations
    // before the map is described again.
    idle()
    println(describe(map.onGetTemplate()))

    // Rows are nearest first, so row 0 is Central Station, roughly 0.26 km from the fix against
    // about 0.6 km for Dam Square. Clicking it asks JS for its details and pushes the details
    // screen.
    step("The driver opens the nearest station")
    (map.onGetTemplate() as PlaceListMapTemplate).itemList!!.items[0].let { (it as Row).onClickDelegate!!.sendClick(done) }
    idle()
    val details = screens.top
    println(describe(details.onGetTemplate()))

    // The pane's first action starts navigation. The testing car context records the intent it
    // sends, printed below.
    step("Start navigation")
    (details.onGetTemplate() as PaneTemplate).pane.actions[0].onClickDelegate!!.sendClick(done)
    idle()
    carContext.startCarAppIntents.forEach { println("car intent: ${it.action} ${it.data}") }

    step("Filters: the driver picks CCS")
    // Popping the details screen puts the map on top again, and its first action-strip action
    // opens the filters list.
    screens.pop()
    (map.onGetTemplate() as PlaceListMapTemplate).actionStrip!!.actions[0].onClickDelegate!!.sendClick(done)
    idle()
    // Index 1 picks CCS. The app emits chargerFilterSelected, onJsCall passes the filters back to
    // selectCharger, and the map is on top once more.
    println(describe(screens.top.onGetTemplate()))
    (screens.top.onGetTemplate() as ListTemplate).sectionedLists[0].itemList.onSelectedDelegate!!.sendSelected(1, done)
    idle()
    println("back on ${screens.top.javaClass.simpleName}: ${describe(map.onGetTemplate())}")
    carService.destroy()

    // One card method is enough for startDropIn to start the drop-in activity from MainActivity,
    // whose class the next print reads.
    step("Payments: JS opens Adyen's drop-in")
    (module("AdyenReactNative") as AdyenModule).startDropIn(Arguments.makeNativeMap(mapOf("paymentMethods" to listOf(
      mapOf("type" to "scheme", "name" to "Cards", "brands" to listOf("visa", "mc"))))))
    println("activity started: ${shadowOf(activity).nextStartedActivity.component!!.className}")
    // The drop-in service is created directly, and its results are collected on its own coroutine
    // scope and printed as they come.
    val dropInService = Robolectric.buildService(AdyenDropInService::class.java).create().get()
    dropInService.launch { dropInService.observeResult { println("drop-in result: ${it.javaClass.simpleName} ${(it as? DropInServiceResult.Finished)?.result ?: ""}") } }
    idle()
    println("the drop-in makes its payments call")
    // requestPaymentsCall turns this state into a didSubmit event. onJsCall answers it with an
    // Authorised result, which finishes the drop-in with that response, and stopDropIn afterwards
    // ends it from the JS side.
    val data = PaymentComponentData<PaymentMethodDetails>().apply { paymentMethod = GenericPaymentMethod("klarna") }
    dropInService.requestPaymentsCall(GenericComponentState(data, true, true))
    idle()
    (module("AdyenReactNative") as AdyenModule).stopDropIn()
    idle()

    // The captcha module emits its events only while an activity is current, which MainActivity
    // still is here.
    step("hCaptcha")
    (module("HCaptchaReactNative") as HCaptchaModule).start("en")
    idle()

    step("SMS codes")
    // One signing certificate gives getHash exactly one hash to return through printingPromise.
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature("0a1b2c3d"))
    val otp = module("RNOtpRetriever") as RNOtpRetrieverModule
    otp.getHash(printingPromise)
    otp.startSmsRetriever(printingPromise)
    idle()
    println("an SMS arrives")
    // The broadcast carries what Play services sends for a received SMS: a SUCCESS status and the
    // message text. The retriever's promise resolves with that text.
    app.sendBroadcast(Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
      .putExtra(SmsRetriever.EXTRA_STATUS, Status(CommonStatusCodes.SUCCESS, null))
      .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Your code is 482913"))
    idle()
  }
}
