// Stand-in for Google Maps: the map's user interface switches.
package com.google.android.gms.maps;

/**
 * Each switch only stores a flag and changes no map behaviour in this stub.
 */
public final class UiSettings {
  private boolean myLocationButtonEnabled = true;
  private boolean allGesturesEnabled = true;

  public boolean isMyLocationButtonEnabled() {
    return myLocationButtonEnabled;
  }

  public void setMyLocationButtonEnabled(boolean enabled) {
    myLocationButtonEnabled = enabled;
  }

  public void setAllGesturesEnabled(boolean enabled) {
    allGesturesEnabled = enabled;
  }
}
