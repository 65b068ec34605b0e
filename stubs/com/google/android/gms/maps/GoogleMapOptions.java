// Stand-in for Google Maps: options a MapView is made with (the stand-in draws no controls).
package com.google.android.gms.maps;

public final class GoogleMapOptions {
  public GoogleMapOptions compassEnabled(boolean enabled) {
    return this;
  }

  public GoogleMapOptions mapToolbarEnabled(boolean enabled) {
    return this;
  }

  public GoogleMapOptions zoomControlsEnabled(boolean enabled) {
    return this;
  }
}
