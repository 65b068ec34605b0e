// Stand-in for Google Maps: a map that keeps its polylines, markers, camera, map type, ui settings
// and my-location state; while my-location is on, fixes of the platform LocationManager feed the
// my-location listener.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps markers, polylines and camera in fields and draws nothing; while my-location is on, GPS
 * fixes from LocationManager go to the listener.
 */
public final class GoogleMap {
  public static final int MAP_TYPE_NONE = 0;
  public static final int MAP_TYPE_NORMAL = 1;

  public interface OnMyLocationChangeListener {
    void onMyLocationChange(Location location);
  }

  private final Context context;
  private final List<Polyline> polylines = new ArrayList<>();
  private final List<Marker> markers = new ArrayList<>();
  private final UiSettings uiSettings = new UiSettings();
  private CameraUpdate camera;
  private int mapType = MAP_TYPE_NORMAL;
  private boolean myLocationEnabled;
  private OnMyLocationChangeListener myLocationListener;
  private final LocationListener locationFeed = location -> {
    if (myLocationListener != null) myLocationListener.onMyLocationChange(location);
  };

  GoogleMap(Context context) {
    this.context = context;
  }

  public Polyline addPolyline(PolylineOptions options) {
    Polyline p = new Polyline(polylines, options);
    polylines.add(p);
    return p;
  }

  public Marker addMarker(MarkerOptions options) {
    Marker m = new Marker(markers, options);
    markers.add(m);
    return m;
  }

  public List<Polyline> getPolylines() {
    return polylines;
  }

  public List<Marker> getMarkers() {
    return markers;
  }

  public void moveCamera(CameraUpdate update) {
    camera = update;
  }

  /**
   * Replaces the camera at once, with no animation, unlike Google Maps.
   */
  public void animateCamera(CameraUpdate update) {
    camera = update;
  }

  public CameraUpdate getCamera() {
    return camera;
  }

  public int getMapType() {
    return mapType;
  }

  public void setMapType(int type) {
    mapType = type;
  }

  public UiSettings getUiSettings() {
    return uiSettings;
  }

  public boolean isMyLocationEnabled() {
    return myLocationEnabled;
  }

  public void setMyLocationEnabled(boolean enabled) {
    if (enabled && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        != PackageManager.PERMISSION_GRANTED) {
      throw new SecurityException("my location needs ACCESS_FINE_LOCATION");
    }
    LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    if (enabled && !myLocationEnabled) {
      // Only fixes from the GPS provider, at most once a second, reach the listener here.
      lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, locationFeed, Looper.getMainLooper());
    } else if (!enabled) {
      lm.removeUpdates(locationFeed);
    }
    myLocationEnabled = enabled;
  }

  public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
    myLocationListener = listener;
  }

  void stopLocationUpdates() {
    if (myLocationEnabled) setMyLocationEnabled(false);
  }
}
