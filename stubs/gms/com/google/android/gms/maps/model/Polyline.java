// Stand-in for Google Play services' Polyline: a line kept in the map's memory.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> owner;
    final List<LatLng> points;

    public Polyline(PolylineOptions options, List<Polyline> owner) {
        this.points = new ArrayList<LatLng>(options.points);
        this.owner = owner;
    }

    public void remove() {
        owner.remove(this);
    }
}
