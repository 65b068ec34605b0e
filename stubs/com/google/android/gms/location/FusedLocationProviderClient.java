// Stand-in for Google Play services location: answers the newest last-known fix of the platform
// LocationManager, over all its providers.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;

public class FusedLocationProviderClient {
  private final Context context;

  FusedLocationProviderClient(Context context) {
    this.context = context;
  }

  public Task<Location> getCurrentLocation(int priority, CancellationToken token) {
    return new Task<>(newestFix());
  }

  public Task<Location> getLastLocation() {
    return new Task<>(newestFix());
  }

  private Location newestFix() {
    LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    Location best = null;
    for (String provider : lm.getAllProviders()) {
      try {
        Location l = lm.getLastKnownLocation(provider);
        if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
      } catch (SecurityException e) {
        // No location permission: this provider gives nothing.
      }
    }
    return best;
  }
}
