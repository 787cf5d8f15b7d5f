package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** What the Google Play services stand-in's map holds (tests only read it). */
public final class MapContents {
    public static List<LatLng> markers(GoogleMap map) {
        List<LatLng> out = new ArrayList<LatLng>();
        for (Marker marker : map.markers) out.add(marker.getPosition());
        return out;
    }

    /** The points of each line on the map. */
    @SuppressWarnings("unchecked")
    public static List<List<LatLng>> lines(GoogleMap map) throws Exception {
        Field points = Polyline.class.getDeclaredField("points");
        points.setAccessible(true);
        List<List<LatLng>> out = new ArrayList<List<LatLng>>();
        for (Polyline line : map.polylines) out.add((List<LatLng>) points.get(line));
        return out;
    }
}
