// Stand-in for Google Maps: makes camera moves.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Camera moves only record target, zoom and bounds; newLatLngBounds ignores width, height and
 * padding.
 */
public final class CameraUpdateFactory {
  private CameraUpdateFactory() {}

  public static CameraUpdate newLatLng(LatLng target) {
    return new CameraUpdate(target, null, null);
  }

  public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
    return new CameraUpdate(target, zoom, null);
  }

  public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
    return new CameraUpdate(bounds.getCenter(), null, bounds);
  }
}
