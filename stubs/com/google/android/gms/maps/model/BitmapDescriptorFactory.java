// Stand-in for Google Maps: makes marker icons.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
  private BitmapDescriptorFactory() {}

  public static final float HUE_RED = 0f;
  public static final float HUE_GREEN = 120f;

  public static BitmapDescriptor defaultMarker(float hue) {
    return new BitmapDescriptor(hue);
  }
}
