// Stand-in for Google Play services' GoogleMap (the host app's map renderer can't run here).
// It keeps markers, polylines and the camera in memory and calls the listeners the app sets:
// map loaded after map ready, camera change when the camera moves, click, long click and
// marker drag when they happen on the map's view.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public interface OnMapClickListener { void onMapClick(LatLng latLng); }
    public interface OnMapLongClickListener { void onMapLongClick(LatLng latLng); }
    public interface OnCameraChangeListener { void onCameraChange(CameraPosition position); }
    public interface OnMapLoadedCallback { void onMapLoaded(); }
    public interface CancelableCallback { void onFinish(); void onCancel(); }
    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);
        void onMarkerDrag(Marker marker);
        void onMarkerDragEnd(Marker marker);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    final List<Marker> markers = new ArrayList<Marker>();
    final List<Polyline> polylines = new ArrayList<Polyline>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
    private OnMapClickListener clickListener;
    private OnMapLongClickListener longClickListener;
    private OnCameraChangeListener cameraListener;
    private OnMarkerDragListener dragListener;
    private OnMapLoadedCallback loadedCallback;
    private boolean loaded;

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /**
     * The duration is ignored and the camera jumps at once, unlike Google Maps, which animates
     * over that time; onFinish is still posted to the main looper, so it runs only once that
     * looper is idled.
     */
    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        moveTo(update.position);
        if (callback != null) {
            handler.post(new Runnable() {
                public void run() { callback.onFinish(); }
            });
        }
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
    }

    public void setOnMapClickListener(OnMapClickListener listener) { clickListener = listener; }
    public void setOnMapLongClickListener(OnMapLongClickListener listener) { longClickListener = listener; }
    public void setOnCameraChangeListener(OnCameraChangeListener listener) { cameraListener = listener; }
    public void setOnMarkerDragListener(OnMarkerDragListener listener) { dragListener = listener; }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        loadedCallback = callback;
        if (loaded) fireLoaded();
    }

    void markLoaded() {
        loaded = true;
        fireLoaded();
    }

    private void fireLoaded() {
        final OnMapLoadedCallback callback = loadedCallback;
        loadedCallback = null;
        if (callback != null) {
            handler.post(new Runnable() {
                public void run() { callback.onMapLoaded(); }
            });
        }
    }

    void moveTo(final CameraPosition position) {
        camera = new CameraPosition(position.target == null ? camera.target : position.target, position.zoom);
        handler.post(new Runnable() {
            public void run() {
                if (cameraListener != null) cameraListener.onCameraChange(camera);
            }
        });
    }

    // Gestures, from the map's view (SupportMapFragment); points are what the projection gives.
    void click(LatLng point) {
        if (clickListener != null) clickListener.onMapClick(point);
    }

    void longClick(LatLng point) {
        if (longClickListener != null) longClickListener.onMapLongClick(point);
    }

    void pan(double dLat, double dLng) {
        moveTo(new CameraPosition(new LatLng(camera.target.latitude + dLat, camera.target.longitude + dLng), camera.zoom));
    }

    Marker draggableNear(LatLng point, double toleranceDeg) {
        for (Marker marker : markers) {
            LatLng p = marker.getPosition();
            if (marker.isDraggable() && p != null && Math.abs(p.latitude - point.latitude) <= toleranceDeg
                    && Math.abs(p.longitude - point.longitude) <= toleranceDeg) return marker;
        }
        return null;
    }

    void drag(Marker marker, LatLng point, int phase) {
        marker.setPosition(point);
        if (dragListener == null) return;
        if (phase == 0) dragListener.onMarkerDragStart(marker);
        else if (phase == 1) dragListener.onMarkerDrag(marker);
        else dragListener.onMarkerDragEnd(marker);
    }
}
