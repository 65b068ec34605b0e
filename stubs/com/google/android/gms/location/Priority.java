// Stand-in for Google Play services location: the accuracy a location request asks for.
package com.google.android.gms.location;

public final class Priority {
  private Priority() {}

  public static final int PRIORITY_HIGH_ACCURACY = 100;
}
