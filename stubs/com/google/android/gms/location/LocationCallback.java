// Stand-in for Google Play services (a host program on the phone, not here): hands on to Android's LocationManager.
package com.google.android.gms.location;

public abstract class LocationCallback {
  public void onLocationResult(LocationResult result) {}
}
