// Stand-in for Google Maps: a line on a map; its points can be replaced, remove() takes it off.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
  private final List<Polyline> owner;
  private final PolylineOptions options;
  private List<LatLng> points;

  public Polyline(List<Polyline> owner, PolylineOptions options) {
    this.owner = owner;
    this.options = options;
    this.points = new ArrayList<>(options.points);
  }

  public List<LatLng> getPoints() {
    return points;
  }

  public void setPoints(List<LatLng> points) {
    this.points = new ArrayList<>(points);
  }

  public int getColor() {
    return options.color;
  }

  public void remove() {
    owner.remove(this);
  }
}
