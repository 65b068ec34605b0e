// Stand-in for Google Maps: a marker icon, here only its hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
  public final float hue;

  BitmapDescriptor(float hue) {
    this.hue = hue;
  }
}
