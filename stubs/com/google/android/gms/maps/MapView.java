// Stand-in for Google Maps (the map renderer): a plain FrameLayout that draws no tiles and hands
// its GoogleMap, which keeps what is put on it, to getMapAsync callers.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
  private final GoogleMap map;

  public MapView(Context context, GoogleMapOptions options) {
    super(context);
    map = new GoogleMap(context);
  }

  public void getMapAsync(OnMapReadyCallback callback) {
    post(() -> callback.onMapReady(map));
  }

  public void onCreate(Bundle savedInstanceState) {}

  public void onStart() {}

  public void onResume() {}

  public void onPause() {}

  public void onStop() {}

  public void onDestroy() {
    map.stopLocationUpdates();
  }
}
