// Stand-in for Google Play services' MarkerOptions.
package com.google.android.gms.maps.model;

/**
 * Keeps only position and icon, unlike Play services.
 */
public final class MarkerOptions {
    LatLng position;
    BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
