/*
 * Ties location updates to the lifecycle of a POIScreen. On create it gives the screen the last
 * known location and subscribes the screen's callback to high-accuracy updates. On destroy it
 * unsubscribes that same callback.
 */
package nl.valvato.common

import android.util.Log
import androidx.car.app.CarContext
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices

class LocationObserver(private val carContext: CarContext, private val screen: POIScreen) : DefaultLifecycleObserver {

  override fun onCreate(owner: LifecycleOwner) {
    Log.d("AUTORN", "onCreate")
    val fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(
      carContext
    )

    val getLastLocationTask = fusedLocationProviderClient.lastLocation
    getLastLocationTask
      .addOnSuccessListener { location ->
        Log.d("AUTORN", "lastLocation")
        screen.currentLocation = location
        screen.invalidate()
      }

    // Asks for updates about every 10000 ms (10 s); the screen's callback limits how often it acts
    // on them.
    val locationRequest = LocationRequest.create()
    locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
    locationRequest.interval = 10000
    fusedLocationProviderClient.requestLocationUpdates(
      locationRequest,
      screen.locationCallback,
      null
    )
  }

  override fun onDestroy(owner: LifecycleOwner) {
    val fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(
      carContext
    )
    // Removal matches on the callback instance, so this must be the same object that onCreate
    // registered.
    fusedLocationProviderClient.removeLocationUpdates(screen.locationCallback)
  }
}
