// Stand-in for Google Maps: where a camera move points (a target and zoom, or a box to fit).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
  public final LatLng target;
  public final Float zoom;
  public final LatLngBounds bounds;

  CameraUpdate(LatLng target, Float zoom, LatLngBounds bounds) {
    this.target = target;
    this.zoom = zoom;
    this.bounds = bounds;
  }
}
