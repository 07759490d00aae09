/*
 * Drives the car app end to end. startSession starts MyCarAppService and a session on a testing
 * car context with a chosen permission and welcome state. answerAsJs plays the phone's JS side,
 * and fix() feeds locations through the LocationManager shadow. Tests then read the screen on top
 * of the ScreenManager, its rows and actions, and the JS events and analytics taken from jsCalls.
 * The stations, chargerFilter and distanceUnit shared on MyCarAppService are reset before each
 * test, and each startSession replaces the service, car context and js fields.
 */
package nl.valvato.common

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.car.app.CarContext
import androidx.car.app.OnDoneCallback
import androidx.car.app.Screen
import androidx.car.app.ScreenManager
import androidx.car.app.hardware.CarHardwareManager
import androidx.car.app.hardware.common.CarValue
import androidx.car.app.hardware.common.OnCarDataAvailableListener
import androidx.car.app.hardware.info.CarInfo
import androidx.car.app.hardware.info.EnergyProfile
import androidx.car.app.model.CarColor
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.OnClickDelegate
import androidx.car.app.model.PaneTemplate
import androidx.car.app.model.PlaceListMapTemplate
import androidx.car.app.model.Row
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestAppManager
import androidx.car.app.testing.TestCarContext
import androidx.lifecycle.Lifecycle
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.TimingModule
import nl.valvato.my.MainApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class CarAppTest {
    private val app = RuntimeEnvironment.getApplication() as MainApplication
    /**
     * Kept so a test can destroy the service and check the analytics it sends.
     */
    private lateinit var service: ServiceController<MyCarAppService>
    private lateinit var carContext: TestCarContext
    private lateinit var js: CatalystInstance
    /**
     * Looked up from the current js on each use, so it follows the latest session.
     */
    private val auto get() = js.getNativeModule("AutoRN") as AutoModule

    /**
     * Seen from the fix at 52.0, 4.0 used below, near is 0.01° of latitude away, about 1.1 km.
     * Closed is about 5.6 km and far about 11 km, so the list order is Near, Closed, Far.
     */
    private val near = station(1, "Near", "AVAILABLE", 52.01, 4.0)
    private val far = station(2, "Far", "OCCUPIED", 52.1, 4.0)
    private val closed = station(3, "Closed", "MAINTENANCE", 52.05, 4.0)
    /**
     * Details for near: two CCS connectors at 50 and 300 kW, one CHAdeMO with none free and one
     * AC, plus a price in GBP, a discount and an address, which the details pane shows as rows.
     */
    private val stationDetails = Arguments.makeNativeMap(near.toHashMap().plus(mapOf(
        "connectors" to listOf(
            connector("IEC_62196_T2_COMBO", "50", 2, 1), connector("IEC_62196_T2_COMBO", "300", 4, 3),
            connector("CHADEMO", "50", 1, 0), connector("IEC_62196_T2", "22", 6, 6)),
        "pricePerKwh" to 0.59, "currency" to "GBP", "goldMemberDiscount" to "10%",
        "address" to mapOf("street" to "Dam 1", "postalCode" to "1012 JS", "city" to "Amsterdam"))))

    /**
     * Coordinates are strings, as the app receives them. Every station shows 2 of 4 chargers free
     * and 150 kW, which the list rows print.
     */
    private fun station(id: Int, name: String, status: String, lat: Double, long: Double) = Arguments.makeNativeMap(mapOf(
        "id" to id, "name" to name, "status" to status, "chargerCount" to 4, "chargerAvailableCount" to 2,
        "fastestCharger" to 150, "coordinates" to mapOf("lat" to "$lat", "long" to "$long")))

    /**
     * type and speed are loosely typed so a test can send a numeric type or a missing speed.
     */
    private fun connector(type: Any, speed: String?, total: Int, available: Int) =
        mapOf("type" to type, "speed" to speed, "totalCount" to total, "availableCount" to available)

    @Before
    fun resetCarState() {
        // These values live on MyCarAppService rather than on a session. Resetting them here means
        // each test starts from an empty list, no filter and kilometres, whatever an earlier test
        // left. The log is cleared so tag searches see only this test.
        MyCarAppService.stations = Arguments.createArray()
        MyCarAppService.chargerFilter = null
        MyCarAppService.distanceUnit = "km"
        ShadowLog.clear()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Starts the service and a session as the car host does, with a car that has Type 2 and CCS 2 connectors. */
    private fun startSession(permission: Boolean, seenFeedback: Boolean = false): Screen {
        val info: PackageInfo = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        // The package manager reports a permission as granted when the package requests it.
        info.requestedPermissions = if (permission) arrayOf(Manifest.permission.ACCESS_FINE_LOCATION) else arrayOf()
        if (permission) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The flag is written before the service starts, because the first screen of the session
        // depends on it.
        if (seenFeedback) app.getSharedPreferences("AutoRN", Context.MODE_PRIVATE).edit().putString("seenFeedback", "true").commit()
        service = Robolectric.buildService(MyCarAppService::class.java).create()
        val session = service.get().onCreateSession()
        carContext = TestCarContext.createCarContext(app)
        val profile = EnergyProfile.Builder().setEvConnectorTypes(CarValue(listOf(2, 5), 0, CarValue.STATUS_SUCCESS)).build()
        // CarInfo is an interface, so a dynamic proxy implements it. fetchEnergyProfile gives the
        // profile to the listener on the executor it was passed, and every other call returns
        // null.
        val carInfo = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(CarInfo::class.java)) { _, method, args ->
            @Suppress("UNCHECKED_CAST")
            if (method.name == "fetchEnergyProfile") (args[0] as Executor).execute {
                (args[1] as OnCarDataAvailableListener<EnergyProfile>).onCarDataAvailable(profile)
            }
            null
        } as CarInfo
        carContext.overrideCarService(CarHardwareManager::class.java, object : CarHardwareManager {
            override fun getCarInfo() = carInfo
        })
        SessionController(session, carContext, Intent()).moveToState(Lifecycle.State.CREATED)
        // The host shows the app: its screens are created, started and resumed as they are pushed.
        carContext.lifecycleOwner.registry.currentState = Lifecycle.State.RESUMED
        // Read after the session starts, from the one host the application keeps, so module and
        // event lookups below see this session's calls.
        js = app.reactNativeHost.reactInstanceManager.currentReactContext!!.catalystInstance
        // Runs what the session start posted to the main looper before the top screen is read.
        idle()
        return top()
    }

    private fun top(): Screen = carContext.getCarService(ScreenManager::class.java).top

    /**
     * Payloads of the emit calls with this event name, in the order JS received them.
     */
    private fun events(name: String) = js.jsCalls.filter { it.method == "emit" && it.arguments[0] == name }.map { it.arguments[1] as ReadableMap }

    /**
     * Analytics event names in the order they were sent.
     */
    private fun analytics() = events("sendAnalytics").map { it.getString("name") }

    /**
     * Idles after the click so screens pushed or events emitted by its handler are in place before
     * the test looks.
     */
    private fun click(delegate: OnClickDelegate?) {
        delegate!!.sendClick(object : OnDoneCallback {})
        idle()
    }

    /** Reports a fix to Android's LocationManager, 10 s (the requested interval) after the last one. */
    private fun fix(lat: Double, long: Double, time: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // time is the fix timestamp in milliseconds. The refresh test spaces fixes by it to cross
        // the 5 s retry and 60 s refresh limits.
        val location = Location(LocationManager.GPS_PROVIDER).apply { 
            latitude = lat; longitude = long; this.time = time; elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
        idle()
    }

    /** Plays the JS app: it answers fetchStations and loadStationDetails as the phone app does. */
    private fun answerAsJs() = js.addJSListener { call ->
        if (call.method != "emit") return@addJSListener
        // Stations come back farthest first, so the nearest-first order of the rows comes from the
        // app's own sorting.
        when (call.arguments[0]) {
            "fetchStations" -> auto.loadStations(Arguments.makeNativeArray(listOf(far.toHashMap(), closed.toHashMap(), near.toHashMap())))
            "loadStationDetails" -> auto.loadSingleStation(stationDetails)
        }
    }

    /**
     * Gives the map with permission and welcome done, JS answering, and one fix at 52.0, 4.0 whose
     * fetch has loaded the three stations.
     */
    private fun mapWithStations(): POIScreen {
        val map = startSession(permission = true, seenFeedback = true) as POIScreen
        answerAsJs()
        fix(52.0, 4.0, 100_000)
        return map
    }

    /**
     * Returns the rows of the station map or of the details pane. Any other template fails the
     * test.
     */
    private fun rows(screen: Screen) = when (val template = screen.onGetTemplate()) {
        is PlaceListMapTemplate -> template.itemList!!.items.map { it as Row }
        is PaneTemplate -> template.pane.rows
        else -> error("unexpected $template")
    }

    /**
     * Joins the row's text lines with newlines so one string can be compared.
     */
    private fun texts(row: Row) = row.texts.joinToString("\n") { it.toString() }

    @Test
    fun sessionStartRunsTheJsAppAndPicksTheFirstScreen() {
        assertTrue(startSession(permission = false) is PermissionScreen)
        // The session runs the JS component androidAutoRN with root tag 1 and empty initial props,
        // and resumes the timing module so JS timers fire. Only the opened analytics event has
        // been sent by then.
        val run = js.jsCalls.first { it.method == "runApplication" }
        assertEquals("androidAutoRN", run.arguments[0])
        assertEquals(1.0, (run.arguments[1] as ReadableMap).getDouble("rootTag"), 0.0)
        assertFalse((run.arguments[1] as ReadableMap).getMap("initialProps")!!.keySetIterator().hasNextKey())
        assertTrue(js.getNativeModule(TimingModule::class.java)!!.isHostResumed)
        assertEquals(listOf("in_car_app.opened"), analytics())
        // The energy profile from the proxy is logged with connector names, which shows the car
        // info reached the session.
        assertTrue(ShadowLog.getLogsForTag("TAG").any {
            it.msg == "Received energy profile: [IEC 62196 Type 2 connector, Combined Charging System Combo 2]" })

        // With the permission, the welcome screen comes first until seenFeedback is stored, then
        // the map.
        assertTrue(startSession(permission = true) is ProvideFeedbackScreen)
        assertTrue(startSession(permission = true, seenFeedback = true) is POIScreen)
    }

    @Test
    fun permissionGrantedPushesTheWelcomeScreenAndRejectedShowsAToast() {
        val screen = startSession(permission = false)
        // The permission screen's first action asks the car context for fine location.
        click((screen.onGetTemplate() as MessageTemplate).actions[0].onClickDelegate)
        val request = carContext.lastPermissionRequestInfo!!
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), request.permissionsRequested)

        // A refusal keeps the permission screen and shows the location-permission toast. A grant
        // afterwards moves on to the welcome screen.
        request.listener.onRequestPermissionsResult(emptyList(), listOf(Manifest.permission.ACCESS_FINE_LOCATION))
        assertTrue(top() is PermissionScreen)
        assertEquals(listOf(app.getString(R.string.LOCATION_PERMISSION)),
            carContext.getCarService(TestAppManager::class.java).toastsShown.map { it.toString() })

        request.listener.onRequestPermissionsResult(listOf(Manifest.permission.ACCESS_FINE_LOCATION), emptyList())
        assertTrue(top() is ProvideFeedbackScreen)
    }

    @Test
    fun letsGoStoresSeenFeedbackAndOpensTheMapFirstNextTime() {
        val welcome = startSession(permission = true)
        // The welcome screen's first action opens the map and stores seenFeedback as the text true
        // in the AutoRN preferences.
        click((welcome.onGetTemplate() as MessageTemplate).actions[0].onClickDelegate)
        assertTrue(top() is POIScreen)
        assertEquals("true", app.getSharedPreferences("AutoRN", Context.MODE_PRIVATE).getString("seenFeedback", null))
        // The flag is not set here, so the stored preference alone makes the next session open on
        // the map.
        assertTrue(startSession(permission = true) is POIScreen)
    }

    @Test
    fun aFixFetchesStationsThatAreListedNearestFirst() {
        val map = startSession(permission = true, seenFeedback = true) as POIScreen
        // Before any stations arrive, the map template is in its loading state.
        assertTrue((map.onGetTemplate() as PlaceListMapTemplate).isLoading)
        answerAsJs()
        fix(52.0, 4.0, 100_000)

        // The single fetch carries the fix's latitude and longitude, with every filter false
        // because none has been picked.
        val fetch = events("fetchStations").single()
        assertEquals(52.0, fetch.getDouble("lat"), 0.0)
        assertEquals(4.0, fetch.getDouble("lon"), 0.0)
        assertEquals(hashMapOf("CCSValue" to false, "CHAValue" to false, "ACValue" to false), fetch.getMap("chargerFilters")!!.toHashMap())
        val template = map.onGetTemplate() as PlaceListMapTemplate
        assertFalse(template.isLoading)
        assertEquals("Charging stations", template.title.toString())
        val rows = rows(map)
        // Rows follow distance, not the order JS answered in.
        assertEquals(listOf("Near", "Closed", "Far"), rows.map { it.title.toString() })
        // 0.01° of latitude is about 1.11 km, shown to one decimal as 1.1 km. It is followed by 2
        // of 4 chargers free and the fastest speed.
        assertEquals("1.1 km\n2/4 available\nUp to 150 kW", texts(rows[0]))
        // A station under maintenance shows only its closed text, without distance or counts.
        assertEquals("Closed for maintenance", texts(rows[1]))
        // Marker colours follow status: AVAILABLE green, MAINTENANCE red, OCCUPIED blue.
        assertEquals(listOf(CarColor.GREEN, CarColor.RED, CarColor.BLUE), rows.map { it.metadata!!.place!!.marker!!.color })

        // The filter is read when the template is built, so setting it directly renames the title
        // on the next onGetTemplate.
        MyCarAppService.chargerFilter = "CHAValue"
        assertEquals("Charging stations (CHAdeMO)", (map.onGetTemplate() as PlaceListMapTemplate).title.toString())
    }

    @Test
    fun tappingAStationOpensItsDetails() {
        val map = mapWithStations()
        // Tapping the nearest row pushes the details screen and asks JS for station id 1, which
        // arrives in the payload as a number.
        click(rows(map)[0].onClickDelegate)
        val details = top() as DetailsScreen
        assertEquals(1.0, events("loadStationDetails").single().getDouble("id"), 0.0)
        assertTrue("in_car_map.station_details_viewed" in analytics())

        val rows = rows(details)
        // The rows are distance, one row per connector group in CCS, CHAdeMO, AC order, then price
        // and address.
        assertEquals(listOf("Distance", "CCS", "CHAdeMO", "AC", "Price", "Address"), rows.map { it.title.toString() })
        assertEquals("1.1 km", texts(rows[0]))
        // Within a group, faster connectors come first: 300 kW before 50 kW, each with its free
        // and total count.
        assertEquals("300 kW: 3 of 4 available\n50 kW: 1 of 2 available", texts(rows[1]))
        // GBP is shown with the pound sign, and the discount follows on its own line.
        assertEquals("£ 0.59 per kWh\nMember discount: 10%", texts(rows[4]))
        assertEquals("Dam 1, 1012 JS Amsterdam", texts(rows[5]))

        // A status of MAINTENANCE replaces every row with one Status row.
        auto.loadSingleStation(Arguments.makeNativeMap(stationDetails.toHashMap() + ("status" to "MAINTENANCE")))
        assertEquals(listOf("Status"), rows(details).map { it.title.toString() })
        assertEquals("Closed for maintenance", texts(rows(details)[0]))
    }

    @Test
    fun startNavigationSendsAnalyticsAndTheGeoIntent() {
        val map = mapWithStations()
        click(rows(map)[0].onClickDelegate)
        // The details pane's first action starts navigation.
        click((top().onGetTemplate() as PaneTemplate).pane.actions[0].onClickDelegate)

        assertEquals("in_car_map.station_route_exported", analytics().last())
        val intent = carContext.startCarAppIntents.single()
        assertEquals(CarContext.ACTION_NAVIGATE, intent.action)
        // The geo URI holds the station's coordinates, with its address as the query and the
        // spaces and comma percent-encoded.
        assertEquals("geo:52.01,4.0?q=Dam%201%2C%201012%20JS%20Amsterdam", intent.data.toString())
    }

    /**
     * Opens filters from the map's first action-strip action and selects an index in the first
     * section. In the tests below, index 1 picks CCS and index 3 picks AC.
     */
    private fun pickFilter(map: POIScreen, index: Int) {
        click((map.onGetTemplate() as PlaceListMapTemplate).actionStrip!!.actions[0].onClickDelegate)
        val filters = top() as FiltersScreen
        (filters.onGetTemplate() as ListTemplate).sectionedLists[0].itemList.onSelectedDelegate!!
            .sendSelected(index, object : OnDoneCallback {})
        idle()
    }

    @Test
    fun pickingCcsSendsTheFilterAndReturnsToTheMap() {
        val map = mapWithStations()
        pickFilter(map, 1)

        val filtered = events("sendAnalytics").last()
        assertEquals("in_car_map.filtered", filtered.getString("name"))
        // The analytics event lists the picked connector type in lower case.
        assertEquals(arrayListOf<Any>("ccs"), filtered.getArray("connector_type")!!.toArrayList())
        val selected = events("chargerFilterSelected").single()
        assertEquals(52.0, selected.getDouble("lat"), 0.0)
        assertEquals(hashMapOf("CCSValue" to true, "CHAValue" to false, "ACValue" to false), selected.getMap("chargerFilters")!!.toHashMap())
        // The station list is emptied once a filter is picked, and the map is back on top.
        assertEquals(0, MyCarAppService.stations.size())
        assertTrue(top() is POIScreen)
    }

    @Test
    fun pickingAFilterBeforeAnyFixSendsItWithoutALocation() {
        val map = startSession(permission = true, seenFeedback = true) as POIScreen
        pickFilter(map, 3)
        val selected = events("chargerFilterSelected").single()
        // Before any fix, the filter is sent with no lat key at all.
        assertFalse(selected.hasKey("lat"))
        assertEquals(hashMapOf("CCSValue" to false, "CHAValue" to false, "ACValue" to true), selected.getMap("chargerFilters")!!.toHashMap())
        assertTrue(top() is POIScreen)
    }

    @Test
    fun autoModuleSetsTheFilterByPrecedenceAndTheDistanceUnit() {
        val map = mapWithStations()
        fun select(ac: Boolean, chademo: Boolean, ccs: Boolean): String? {
            auto.selectCharger(Arguments.makeNativeMap(mapOf("ACValue" to ac, "CHAValue" to chademo, "CCSValue" to ccs)))
            return MyCarAppService.chargerFilter
        }
        // When several filters are on, AC wins over CHAdeMO and CHAdeMO over CCS. With none on, no
        // filter is set.
        assertEquals("ACValue", select(ac = true, chademo = true, ccs = true))
        assertEquals("CHAValue", select(ac = false, chademo = true, ccs = true))
        assertEquals("CCSValue", select(ac = false, chademo = false, ccs = true))
        assertNull(select(ac = false, chademo = false, ccs = false))

        // In miles, 1.11 km divided by about 1.609 is 0.69, shown as 0.7 mil.
        auto.updateDistanceUnit("mil")
        assertTrue(texts(rows(map)[0]).startsWith("0.7 mil\n"))
    }

    @Test
    fun destroyingTheServiceSendsBackgrounded() {
        startSession(permission = true)
        service.destroy()
        assertEquals("in_car_app.backgrounded", analytics().last())
    }

    @Test
    fun fetchIsRetriedAfterFiveSecondsWithoutStationsAndRefreshedAfterAMinute() {
        startSession(permission = true, seenFeedback = true)
        // Times are fix timestamps in ms. With nobody answering, 100 000 fetches, 104 000 is only
        // 4 s later and does not, and 105 001 is over 5 s later and retries. With JS answering,
        // 120 000 fetches a third time, 170 000 is 50 s later and does not, and 180 001 is over 60
        // s later and refreshes.
        fix(52.0, 4.0, 100_000)
        fix(52.0, 4.0, 104_000)
        assertEquals(1, events("fetchStations").size)
        fix(52.0, 4.0, 105_001)
        assertEquals(2, events("fetchStations").size)

        answerAsJs()
        fix(52.0, 4.0, 120_000)
        assertEquals(3, events("fetchStations").size)
        fix(52.0, 4.0, 170_000)
        assertEquals(3, events("fetchStations").size)
        fix(52.0, 4.0, 180_001)
        assertEquals(4, events("fetchStations").size)
    }

    @Test
    fun aStationMissingAFieldAddsNoRowAndAtMostAHundredAreListed() {
        val map = startSession(permission = true, seenFeedback = true) as POIScreen
        fix(52.0, 4.0, 100_000)
        // Builds a station without a name placed right at the fix, plus 120 named ones each 0.001°
        // farther north: 121 stations in all.
        val nameless = station(0, "Nameless", "AVAILABLE", 52.0, 4.0).toHashMap() - "name"
        val many = (1..120).map { station(it, "S$it", "AVAILABLE", 52.0 + it / 1000.0, 4.0).toHashMap() }
        auto.loadStations(Arguments.makeNativeArray(listOf(nameless) + many))
        val rows = rows(map)
        // The test expects 99 rows with S1 first. The nameless station adds no row even though it
        // is nearest, and no more than a hundred stations are listed.
        assertEquals(99, rows.size)
        assertEquals("S1", rows[0].title.toString())
    }

    @Test
    fun detailsFollowTheFilterAndWaitForNameAndCoordinates() {
        val map = mapWithStations()
        // With CCS chosen, the CCS group is the only connector row shown.
        MyCarAppService.chargerFilter = "CCSValue"
        click(rows(map)[0].onClickDelegate)
        assertEquals(listOf("Distance", "CCS", "Price", "Address"), rows(top()).map { it.title.toString() })

        // Without coordinates, the pane stays loading instead of showing rows.
        auto.loadSingleStation(Arguments.makeNativeMap(stationDetails.toHashMap() - "coordinates"))
        assertTrue((top().onGetTemplate() as PaneTemplate).pane.isLoading)
    }

    @Test
    fun connectorsWithoutSpeedOrWithANonStringTypeDoNotBreakTheDetails() {
        val map = mapWithStations()
        click(rows(map)[0].onClickDelegate)
        // One AC connector has no speed and one connector has a numeric type. The pane still
        // builds, and only the Type 2 connector is counted in the single AC row.
        val odd = listOf(connector("IEC_62196_T2", null, 2, 1), connector(7, "11", 1, 1))
        auto.loadSingleStation(Arguments.makeNativeMap(stationDetails.toHashMap() + ("connectors" to odd)))
        val ac = rows(top()).single { it.title.toString() == "AC" }
        assertTrue(texts(ac).endsWith("kW: 1 of 2 available"))

        // findElementInWritableArray passes over the element whose id is the number 1 and returns
        // the one whose id is the string 1.
        val array = Arguments.makeNativeArray(listOf(mapOf("id" to 1), mapOf("id" to "1")))
        assertEquals("1", findElementInWritableArray(array, "id", "1")!!.getString("id"))
    }
}
