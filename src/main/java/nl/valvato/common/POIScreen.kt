/*
 * Shows a map with a list of charging stations sorted by distance from the car, and turns location
 * updates into station fetches and redraws. LocationObserver fills currentLocation, once from the
 * last known location and then through locationCallback. That callback also sends "fetchStations"
 * events through MyCarAppService on a timer and calls invalidate at most every 15 s. onGetTemplate
 * reads MyCarAppService.stations and chargerFilter and turns the 100 nearest stations into rows
 * with colored markers. Until both stations and a location exist, it shows a loading template at
 * fixed coordinates. Tapping a row opens DetailsScreen, and the action strip opens FiltersScreen.
 */
package nl.valvato.common

import android.location.Location
import android.util.Log
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.CarColor
import androidx.car.app.model.CarLocation
import androidx.car.app.model.ItemList
import androidx.car.app.model.Metadata
import androidx.car.app.model.Place
import androidx.car.app.model.PlaceListMapTemplate
import androidx.car.app.model.PlaceMarker
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeMap
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult

class POIScreen(carContext: CarContext) : Screen(carContext) {
  private val myObserver = LocationObserver(carContext, this)
  var currentLocation: Location? = null
  /**
   * These hold Location.time values in milliseconds. Starting at 0 lets the first location pass
   * every time check.
   */
  var previousStationsUpdate: Long = 0
  var previousLocationUpdate: Long = 0

  companion object {
    /**
     * Holds the most recently built POIScreen; each new screen replaces it.
     */
    var instance: POIScreen? = null
  }

  init {
    instance = this // Set the singleton instance to this POIScreen
    Log.d("AUTORN", "INIT")
    lifecycle.addObserver(myObserver)
  }

  val locationCallback: LocationCallback = object : LocationCallback() {
    override fun onLocationResult(locationResult: LocationResult) {
      // Keeps the last non-null entry in the batch, so currentLocation ends up as the final fix
      // this result delivers.
      for (location in locationResult.locations) {
        if (location != null) {
          // Save the location
          currentLocation = location
        }
      }

      currentLocation?.let {
        val fetchStationsParams = WritableNativeMap()
        fetchStationsParams.putDouble("lat", it.latitude)
        fetchStationsParams.putDouble("lon", it.longitude)

        Log.d("AUTORN", "onLocationResult ${it.time - previousStationsUpdate}")
        
        val chargerFilters = WritableNativeMap()

        // When chargerFilter equals one of these three keys, exactly that flag is true; any other
        // value sends all three as false.
        chargerFilters.putBoolean("CCSValue", MyCarAppService.chargerFilter == "CCSValue")
        chargerFilters.putBoolean("CHAValue", MyCarAppService.chargerFilter == "CHAValue")
        chargerFilters.putBoolean("ACValue", MyCarAppService.chargerFilter == "ACValue")
        
        fetchStationsParams.putMap("chargerFilters", chargerFilters)

        // While no stations are loaded, a fetch is retried every 5 s. A fetch here resets
        // previousStationsUpdate, so the 60 s check below sees a gap of 0 and sends nothing more
        // for this fix. For example, a fix at time 70000 with the last fetch at 0 sends exactly
        // one event.
        if (MyCarAppService.stations.size() == 0 && (it.time - previousStationsUpdate) > 5000) {
          previousStationsUpdate = it.time
          // fetch stations
          MyCarAppService.sendEvent("fetchStations", fetchStationsParams)
        }
        // Once stations exist, they are fetched again at most every 60 s.
        if ((it.time - previousStationsUpdate) > 60000) {
          previousStationsUpdate = it.time
          // fetch stations
          MyCarAppService.sendEvent("fetchStations", fetchStationsParams)
        }

        // Redraws are limited to one per 15 s of location time, separate from the fetch timers.
        if (it.time - previousLocationUpdate > 15000) {
          previousLocationUpdate = it.time
          invalidate()
        }
      }

    }
  }

   override fun onGetTemplate(): Template {
    Log.d("AUTORN", "onGetTemplate ${MyCarAppService.stations.size()}")

    // Anchor used while there is no location or no station yet.
    val fallbackLatLng = CarLocation.create(52.3676, 4.9041)

    val currentLocation = currentLocation
    var chargerFilterName: String? = null

    // Turns the filter key into a title suffix; a null or unknown filter leaves the title without
    // one.
    if (MyCarAppService.chargerFilter == "CCSValue") {
      chargerFilterName = "CCS"
    } 
    if (MyCarAppService.chargerFilter == "CHAValue") {
      chargerFilterName = "CHAdeMO"
    } 
    if (MyCarAppService.chargerFilter == "ACValue") {
      chargerFilterName = "AC"
    }
    
    val toBuild = PlaceListMapTemplate.Builder()
      .setHeaderAction(Action.APP_ICON)
      .setTitle("${carContext.getString(R.string.STATION_LIST_TITLE)}${
        if (chargerFilterName != null) " (${chargerFilterName})" else ""
      }")
      .setCurrentLocationEnabled(true)
      .setActionStrip(
        ActionStrip.Builder()
          .addAction(
            Action.Builder()
              .setTitle(carContext.getString(R.string.FILTERS_TITLE))
              .setOnClickListener {
                screenManager.push(
                  FiltersScreen(carContext)
                )
              }
              .build()
          )
          .build()
      )
      .setAnchor(
        Place.Builder (
          fallbackLatLng
        ).build()
      )
      .setLoading(true)
    
    // The template is switched from loading to a list only when both stations and a location
    // exist. Otherwise it is built with setLoading(true) and no items.
    if (MyCarAppService.stations.size() > 0 && currentLocation != null) {
      // Sorts by straight-line distance in meters from the current location to each station's
      // "lat" and "long" fields.
      val sortedStations = convertReadableArrayToArrayList(MyCarAppService.stations).sortedBy {
        val coordinates = it.getMap("coordinates")
        val lat = safeStringToDouble(coordinates?.getString("lat"))
        val lng = safeStringToDouble(coordinates?.getString("long"))

        val stationLocation = Location("ReactNativeLocation")
        stationLocation.latitude = lat
        stationLocation.longitude = lng

        currentLocation.distanceTo(stationLocation)
      }

      val listBuilder = ItemList.Builder()

      // Keeps the 100 nearest stations. createItem skips any that lack coordinates, name or
      // status, so fewer rows may appear.
      sortedStations.take(100).forEach { station -> createItem(listBuilder, station) }

      val myLocation = CarLocation.create(
        currentLocation.latitude,
        currentLocation.longitude
      )

      toBuild
          .setAnchor(Place.Builder(myLocation).build())
          .setItemList(listBuilder.build())
          .setLoading(false)
    }

    return toBuild.build()
  }

  private fun createItem(
    itemList: ItemList.Builder,
    stationDetails: WritableMap
  ): ItemList.Builder? {
    val coordinates = stationDetails.getMap("coordinates")

    val stationName = stationDetails.getString("name")
    val stationStatus = stationDetails.getString("status")
    val currentLocation = currentLocation

    // Returning null adds nothing to the list for this station.
    if (coordinates == null || stationName == null || stationStatus == null || currentLocation == null) return null

    val lat = safeStringToDouble(coordinates.getString("lat"))
    val lng = safeStringToDouble(coordinates.getString("long"))

    // Calculate the distance to the station
    val distance = calculateDistance(lat, lng)

    val shortDescription = createStationDetails(stationDetails, distance)

    val place = CarLocation.create(lat, lng)

    val placeMarkerBuilder = Place.Builder(place)

    // OCCUPIED gives a blue marker, MAINTENANCE a red one, and any other status a green one.
    val statusBusy = stationStatus == "OCCUPIED"
    val statusOutOfOrder = stationStatus == "MAINTENANCE"

    // Attach the marker
    placeMarkerBuilder.setMarker(
      PlaceMarker.Builder()
        .setColor(if (statusBusy) CarColor.BLUE else if (statusOutOfOrder) CarColor.RED else CarColor.GREEN)
        .build()
    )

    return itemList.addItem(
      Row.Builder()
        .setTitle(stationName)
        .addText(shortDescription)
        .setMetadata(
          Metadata.Builder()
            .setPlace(placeMarkerBuilder.build())
            .build()
        )
        .setOnClickListener {
          screenManager.push(
            DetailsScreen(carContext, stationDetails)
          )
        }
        .setBrowsable(true)
        .build()
    )
  }

  /**
   * Builds the row text as three lines: distance, available chargers over total chargers, and
   * fastest charger power. When the status is MAINTENANCE, it returns only the closed description.
   */
  private fun createStationDetails(stationDetails: ReadableMap, distance: String?): String {
    val status = stationDetails.getString("status")
    val outOfOrderDescription = carContext.getString(R.string.CLOSED_STATUS_DESCRIPTION)

    val isOutOfOrder = status == "MAINTENANCE"

    val chargerCount = stationDetails.getInt("chargerCount")
    val chargerAvailableCount = stationDetails.getInt("chargerAvailableCount")
    val fastestChargerKw = stationDetails.getInt("fastestCharger")

    val distanceText = carContext.getString(R.string.DISTANCE_LABEL, distance, MyCarAppService.distanceUnit)
    val availableText = carContext.getString(R.string.AVAILABLE_SHORT, chargerAvailableCount, chargerCount)
    val powerText = carContext.getString(R.string.POWER_SHORT, fastestChargerKw)

    return if (!isOutOfOrder) "${distanceText}\n${availableText}\n${powerText}" else outOfOrderDescription
  }
}
