// Stand-in for Google Play services' Marker: a marker kept in the map's memory.
package com.google.android.gms.maps.model;

/**
 * Keeps position, snippet, draggability and icon only; real markers also carry title and
 * visibility.
 */
public final class Marker {
    private LatLng position;
    private String snippet;
    private boolean draggable;
    final BitmapDescriptor icon;

    public Marker(MarkerOptions options) {
        position = options.position;
        icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }
}
