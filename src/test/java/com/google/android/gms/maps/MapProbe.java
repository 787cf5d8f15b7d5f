package com.google.android.gms.maps;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** What the Google Play services stand-in's map holds (its lists are package-private). */
public final class MapProbe {
    /** The fragment's map, as getMapAsync hands it to the app. */
    public static GoogleMap map(SupportMapFragment fragment) {
        // A one-slot array is used because the lambda can't assign a local variable. Idling the
        // main looper runs the callback if getMapAsync posted it, and null is returned if the
        // callback never came.
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    public static List<LatLng> markers(GoogleMap map) {
        List<LatLng> positions = new ArrayList<>();
        // Positions are read at the time of the call, so later moves of a marker don't change the
        // returned list.
        for (Marker marker : map.markers) positions.add(marker.getPosition());
        return positions;
    }

    public static List<Marker> markerObjects(GoogleMap map) {
        return new ArrayList<>(map.markers);
    }

    @SuppressWarnings("unchecked")
    public static List<List<LatLng>> lines(GoogleMap map) throws Exception {
        Field points = Polyline.class.getDeclaredField("points");
        points.setAccessible(true);
        List<List<LatLng>> lines = new ArrayList<>();
        // The point lists are the polylines' own objects, not copies.
        for (Polyline line : map.polylines) lines.add((List<LatLng>) points.get(line));
        return lines;
    }
}
