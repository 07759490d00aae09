/*
 * Car screen that shows one charging station's details from a companion-held ReadableMap, which
 * both this screen and the React Native bridge write. Constructing the screen registers it as the
 * current instance. Once its lifecycle reaches onCreate, it asks JavaScript to reload details for
 * the station id and sends an analytics event. The bridge later replaces the map and invalidates
 * the screen, which then rebuilds the pane. onGetTemplate chooses between a closed-for-maintenance
 * pane, a full details pane and a loading pane, and the navigation action hands a geo intent to
 * the car's navigation app.
 */
package nl.valvato.common

import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.CarColor
import androidx.car.app.model.Pane
import androidx.car.app.model.PaneTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeMap

class DetailsScreen(
    carContext: CarContext, station: WritableMap
): Screen(carContext) {

    private val myObserver: DefaultLifecycleObserver
    init {
        // Registered so the bridge's loadSingleStation can invalidate this screen; constructing a
        // later screen overwrites it.
        instance = this;

        // Seeds the shared map so the first template has data before JavaScript answers the reload
        // request.
        singleStation = station;

        myObserver = object : DefaultLifecycleObserver {
            override fun onCreate(owner: LifecycleOwner) {
                // 重新加载详情
                val res = WritableNativeMap();
                // Takes the id from whatever map is in the shared field at onCreate, which is
                // normally the station passed to the constructor.
                res.putDouble("id", singleStation.getDouble("id"));
                MyCarAppService.sendEvent("loadStationDetails", res);

                // analytics
                val startAnalytics = WritableNativeMap();
                startAnalytics.putString("name", "in_car_map.station_details_viewed");
                MyCarAppService.sendEvent("sendAnalytics", startAnalytics);
            }

            override fun onDestroy(owner: LifecycleOwner) {
                // Cleared only while it still points at this screen, so destroying an older screen
                // cannot unregister a newer one.
                if (instance === this@DetailsScreen) instance = null
            }
        }

        lifecycle.addObserver(myObserver)
    }

    override fun onGetTemplate(): Template {
        val template = Pane.Builder()

        // Every field is read again from the shared map on each rebuild, so bridge updates appear
        // once the screen is invalidated.
        val name = singleStation.getString("name")
        val coordinate = singleStation.getMap("coordinates")
        val address = singleStation.getMap("address")
        val connectors = singleStation.getArray("connectors")
        val pricePerKwh = singleStation.getDouble("pricePerKwh")
        val currency = decodeCurrency(singleStation.getString("currency"));
        val status = singleStation.getString("status");

        // A station under maintenance gets a single status row and skips distance, connectors,
        // price and address. The name check is needed because setTitle takes a non-null title.
        if (name != null && status == "MAINTENANCE") {
            template.addRow(
                Row.Builder()
                    .setTitle(carContext.getString(R.string.STATUS_TITLE))
                    .addText(carContext.getString(R.string.CLOSED_STATUS_DESCRIPTION))
                    .build()
            )

            return PaneTemplate.Builder(template.build())
                .setHeaderAction(Action.BACK)
                .setTitle(name)
                .build();
        }

        Log.d("status", status ?: "NOTHING");

        // Without a name or coordinates, control falls through to the untitled loading pane, which
        // stays until the bridge supplies a usable map.
        if (name != null && coordinate != null) {
            val lat = safeStringToDouble(coordinate.getString("lat"))
            val long = safeStringToDouble(coordinate.getString("long"))
            // A null distance leaves out the distance row; the unit shown next to the number is
            // the distanceUnit set through the bridge.
            val distance = calculateDistance(lat, long)

            // 距离
            if (distance != null) {
                template.addRow(
                    Row.Builder()
                        .setTitle(carContext.getString(R.string.DISTANCE_TITLE))
                        .addText(
                            carContext.getString(
                                R.string.DISTANCE_LABEL,
                                "$distance",
                                MyCarAppService.distanceUnit
                            )
                        )
                        .build()
                )
            }

            // 充电口
            if (connectors != null) {
                // ccs 充电口
                val ccsArray = filterReadableArrayByValue(connectors, "type", ConnectorType.CCS.value);
                // A group's row appears only when the station has connectors of that type and the
                // filter is unset or names this group. Groups are added in the order CCS, CHAdeMO,
                // AC.
                if (ccsArray.size() > 0
                    && (MyCarAppService.chargerFilter == null
                            || MyCarAppService.chargerFilter == "CCSValue")) {
                    val row = Row.Builder()
                        .setTitle(carContext.getString(R.string.CCS_TITLE))

                    // Entries are sorted by numeric speed, highest first, and non-numeric speeds
                    // rank as 0, so "50", "150", "fast" become 150, 50, fast. Each entry becomes
                    // one formatted line and the lines are joined with newlines, so text stays
                    // null only for an empty list.
                    val connectorText = convertReadableArrayToArrayList(ccsArray)
                        .sortedByDescending { it.getString("speed")?.toIntOrNull() ?: 0 } // kW 大的在上面
                        .let { ccsList ->
                            var text: String? = null;

                            ccsList.forEach {
                                val speed = it.getString("speed")
                                val totalCount = it.getInt("totalCount")
                                val availableCount = it.getInt("availableCount")

                                text =
                                    if (text == null) carContext.getString(
                                        R.string.CONNECTOR_DETAILS,
                                        speed,
                                        availableCount,
                                        totalCount
                                    )
                                    else "$text\n${
                                        carContext.getString(
                                            R.string.CONNECTOR_DETAILS,
                                            speed,
                                            availableCount,
                                            totalCount
                                        )
                                    }";
                            }
                            text
                        };
                    if (connectorText != null) {
                        Log.d("text", connectorText);
                        row.addText(connectorText)
                    }
                    template.addRow(row.build())
                }

                // chademo 充电口
                val chadeMoArray = filterReadableArrayByValue(connectors, "type", ConnectorType.CHADEMO.value);
                // Same filtering, sorting and joining as the CCS group, matched against the
                // CHAdeMO type string and the "CHAValue" filter.
                if (chadeMoArray.size() > 0
                    && (MyCarAppService.chargerFilter == null
                            || MyCarAppService.chargerFilter == "CHAValue")) {
                    val row = Row.Builder()
                        .setTitle(carContext.getString(R.string.CHADEMO_TITLE))

                    val text = convertReadableArrayToArrayList(chadeMoArray)
                        .sortedByDescending { it.getString("speed")?.toIntOrNull() ?: 0 }
                        .let { chademoList ->
                            var text: String? = null;

                            chademoList.forEach {
                                val speed = it.getString("speed")
                                val totalCount = it.getInt("totalCount")
                                val availableCount = it.getInt("availableCount")

                                text = if (text == null) carContext.getString(R.string.CONNECTOR_DETAILS, speed, availableCount, totalCount) else "$text\n${carContext.getString(R.string.CONNECTOR_DETAILS, speed, availableCount, totalCount)}";
                            }

                            text;
                        };

                    if (text != null) {
                        Log.d("text", text);
                        row.addText(text)
                    }
                    template.addRow(row.build())
                }

                // AC 充电口
                val acArray = filterReadableArrayByValue(connectors, "type", ConnectorType.AC.value);
                // Same steps again for AC connectors and the "ACValue" filter.
                if (acArray.size() > 0
                    && (MyCarAppService.chargerFilter == null
                            || MyCarAppService.chargerFilter == "ACValue")
                ) {
                    val row = Row.Builder()
                        .setTitle(carContext.getString(R.string.AC_TITLE))

                    val text = convertReadableArrayToArrayList(acArray)
                        .sortedByDescending { it.getString("speed")?.toIntOrNull() ?: 0 }
                        .let { acList ->
                            var text: String? = null;

                            acList.forEach {
                                val speed = it.getString("speed")
                                val totalCount = it.getInt("totalCount")
                                val availableCount = it.getInt("availableCount")

                                text = if (text == null) carContext.getString(R.string.CONNECTOR_DETAILS, speed, availableCount, totalCount) else "$text\n${carContext.getString(R.string.CONNECTOR_DETAILS, speed, availableCount, totalCount)}";
                            }

                            text;
                        };

                    if (text != null) {
                        Log.d("text", text);
                        row.addText(text)
                    }
                    template.addRow(row.build())
                }
            }

            // 费用
            val discount = singleStation.getString("goldMemberDiscount");
            // The price row is always added: the decoded currency with pricePerKwh on one line,
            // and the member discount string on a second line.
            template.addRow(
                Row.Builder()
                    .setTitle(carContext.getString(R.string.PRICE))
                    .addText("${carContext.getString(R.string.PRICE_KWH, currency, pricePerKwh)}\n${carContext.getString(R.string.PRICE_MEMBER, discount)}")
                    .build()
            )

            // 地址
            if (address != null) {
                val street = address.getString("street")
                val city = address.getString("city")
                val postalCode = address.getString("postalCode")
                // The address row and the navigation button are both skipped when the map has no
                // address. The same "street, postalCode city" string is shown here and sent as the
                // navigation query.
                template.addRow(
                    Row.Builder()
                        .setTitle(carContext.getString(R.string.ADDRESS_TITLE))
                        .addText("$street, $postalCode $city")
                        .build()
                )

                // 添加导航按钮
                template.addAction(
                    Action.Builder()
                        .setTitle(carContext.getString(R.string.START_NAVIGATION))
                        .setBackgroundColor(CarColor.GREEN)
                        .setOnClickListener {
                            // The listener captures lat and long from this build, so a later map
                            // update reaches the button only after the template is rebuilt.
                            onClickNavigate(lat, long, "$street, $postalCode $city")
                        }
                        .build()
                );
            }

            // 点返回
            return PaneTemplate.Builder(
                template.build()
            )
                .setHeaderAction(Action.BACK)
                .setTitle(name)
                .build()
        }

        // 加载中
        return PaneTemplate.Builder(
            Pane.Builder()
                .setLoading(true)
                .build()
        )
            .setHeaderAction(Action.BACK)
            .build()
    }

    /**
     * 启动导航
     */
    private fun onClickNavigate(lat: Double, long: Double, address: String) {
        // 导航
        val navIntent = Intent(
            CarContext.ACTION_NAVIGATE,
            Uri.parse("geo:$lat,$long?q=${Uri.encode(address)}")
        )

        // 发送 analytics
        val startAnalytics = WritableNativeMap();
        // The analytics event is sent before the navigation intent is started.
        startAnalytics.putString("name", "in_car_map.station_route_exported");
        startAnalytics.putString("source", "station_details");
        startAnalytics.putString("navigation_app", "DEFAULT");

        MyCarAppService.sendEvent("sendAnalytics", startAnalytics);

        // startCarApp hands the geo intent to the navigation app. For lat 52.1, long 5.2 and
        // address "Main St 1", the URI is geo:52.1,5.2?q=Main%20St%201.
        carContext.startCarApp(navIntent)
    }

    companion object {
        /**
         * Shared by every DetailsScreen and overwritten by the bridge. Because it is lateinit,
         * reading it before a screen or a bridge call has set it throws.
         */
        lateinit var singleStation: ReadableMap;

        /**
         * The current screen for the bridge to invalidate, or null when no details screen is
         * registered.
         */
        var instance: DetailsScreen? = null;
    }
}
