// Stand-in for Google Maps: the callback of MapView.getMapAsync.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
  void onMapReady(GoogleMap map);
}
