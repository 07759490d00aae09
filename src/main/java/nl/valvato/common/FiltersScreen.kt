/*
 * Shows a car list of four connector choices and passes the user's pick to the React Native side.
 * onGetTemplate turns the shared MyCarAppService.chargerFilter string into the preselected row,
 * and the list's selection listener hands the tapped row index to onSelected. onSelected sends an
 * analytics event and a chargerFilterSelected event through MyCarAppService.sendEvent. It then
 * empties the shared stations array, asks the live POIScreen to redraw and pops this screen. The
 * indices 0 to 3 used in both methods must stay in the same order as the rows added in
 * onGetTemplate.
 */
package nl.valvato.common

import android.util.Log
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.SectionedItemList
import androidx.car.app.model.Template
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap

class FiltersScreen(carContext: CarContext) : Screen(carContext) {

    /**
     * The index is the row position: 0 all connectors, 1 CCS, 2 CHAdeMO, 3 AC.
     */
    private fun onSelected(index: Int) {
        val dataToSend = WritableNativeMap().apply {
            putString("name", "in_car_map.filtered")
            putArray("connector_type", WritableNativeArray().apply {
                // Index 0 matches all three conditions, so the array holds ccs, chademo and ac.
                // Index 2 yields only chademo.
                if (index == 0 || index == 1) pushString("ccs")
                if (index == 0 || index == 2) pushString("chademo")
                if (index == 0 || index == 3) pushString("ac")
            })
        }
        MyCarAppService.sendEvent("sendAnalytics", dataToSend)

        // send the current location, when known, so the map keeps its position after filter selection
        val location = POIScreen.instance?.currentLocation
        val mapToSend = WritableNativeMap().apply {
            if (location != null) {
                putDouble("lat", location.latitude)
                putDouble("lon", location.longitude)
            }
            // At most one flag is true. Index 0 sends all three as false, while the analytics
            // array above lists all three types.
            putMap("chargerFilters", WritableNativeMap().apply {
                putBoolean("CCSValue", index == 1)
                putBoolean("CHAValue", index == 2)
                putBoolean("ACValue", index == 3)
            })
        }
        MyCarAppService.sendEvent("chargerFilterSelected", mapToSend)

        // Reset the singleton stations array
        MyCarAppService.stations = Arguments.createArray()

        // Update the UI
        POIScreen.instance?.invalidate()
        // Pop back...
        screenManager.pop()
    }

    override fun onGetTemplate(): Template {

        Log.d("chargeFilter", MyCarAppService.chargerFilter ?: "NONE")
        // Any other or null filter string falls through to 0. For example, "CHAValue" gives 2 and
        // null gives 0. The result always lies within the four rows built below.
        val selected: Int =
            if (MyCarAppService.chargerFilter == "CCSValue") 1 else
                if (MyCarAppService.chargerFilter == "CHAValue") 2 else
                    if (MyCarAppService.chargerFilter == "ACValue") 3 else 0

        // The header back action and the selection listener both leave this screen. The listener
        // does so through screenManager.pop in onSelected.
        return ListTemplate.Builder()
            .setHeaderAction(Action.BACK)
            .addSectionedList(
                SectionedItemList.create(
                    ItemList.Builder()
                        .setSelectedIndex(selected)
                        .setOnSelectedListener { index: Int ->
                            onSelected(index)
                        }
                        .addItem(
                            Row.Builder().setTitle(carContext.getString(R.string.ALL_CONNECTORS)).build()
                        )
                        .addItem(
                            Row.Builder().setTitle("CCS").build()
                        )
                        .addItem(
                            Row.Builder().setTitle("CHAdeMO").build()
                        )
                        .addItem(
                            Row.Builder().setTitle("AC").build()
                        )
                        .build(),
                    carContext.getString(R.string.FILTER_HEADER)
                )
            )
            .build()
    }
}
