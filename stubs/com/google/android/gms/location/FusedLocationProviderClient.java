// Stand-in for Google Play services (a host program on the phone, not here): hands on to Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
  // Shared by all clients, as Play services keeps one registration per callback.
  private static final Map<LocationCallback, LocationListener> LISTENERS = new HashMap<>();
  private final LocationManager locationManager;

  FusedLocationProviderClient(Context context) {
    locationManager = context.getSystemService(LocationManager.class);
  }

  /**
   * This gives only the GPS provider's last known fix, which may be null. Play services' fused
   * provider draws on all its sources.
   */
  public Task<Location> getLastLocation() {
    return Tasks.forResult(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
  }

  public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
    LocationListener listener =
        location -> callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
    LISTENERS.put(callback, listener);
    // Only the request's interval is used. The priority is ignored, so updates always come from
    // GPS alone.
    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0f, listener,
        looper != null ? looper : Looper.getMainLooper());
    return Tasks.forResult(null);
  }

  public Task<Void> removeLocationUpdates(LocationCallback callback) {
    LocationListener listener = LISTENERS.remove(callback);
    if (listener != null) {
      locationManager.removeUpdates(listener);
    }
    return Tasks.forResult(null);
  }
}
