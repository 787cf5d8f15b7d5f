// Stand-in for Google Play services' SupportMapFragment: the map renderer lives in the Google
// Play services host app, which can't run here. This support Fragment shows a plain coloured
// view and hands over a GoogleMap that keeps its state in memory. Touches on the view become map
// gestures: a drag pans the camera, a tap clicks, a long press clicks long or, on a draggable
// marker, starts dragging it. The projection is the plain Web Mercator one at the camera's zoom.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();
    private View view;
    private Marker dragging;

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.onMapReady(map);
                map.markLoaded();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = new View(inflater.getContext());
        view.setBackgroundColor(Color.rgb(200, 225, 190));
        final GestureDetector detector = new GestureDetector(inflater.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                map.click(at(e));
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (dragging == null) map.pan(-dy * degreesPerPixel(), dx * degreesPerPixel());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                LatLng point = at(e);
                dragging = map.draggableNear(point, 24 * degreesPerPixel());
                if (dragging != null) map.drag(dragging, point, 0);
                else map.longClick(point);
            }
        });
        detector.setIsLongpressEnabled(true);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                if (dragging != null && e.getAction() == MotionEvent.ACTION_MOVE) map.drag(dragging, at(e), 1);
                if (dragging != null && e.getAction() == MotionEvent.ACTION_UP) {
                    map.drag(dragging, at(e), 2);
                    dragging = null;
                }
                return detector.onTouchEvent(e);
            }
        });
        return view;
    }

    private double degreesPerPixel() {
        float density = view.getResources().getDisplayMetrics().density;
        return 360.0 / (256.0 * Math.pow(2, map.getCameraPosition().zoom) * density);
    }

    private LatLng at(MotionEvent e) {
        LatLng centre = map.getCameraPosition().target;
        double d = degreesPerPixel();
        return new LatLng(centre.latitude - (e.getY() - view.getHeight() / 2f) * d,
                centre.longitude + (e.getX() - view.getWidth() / 2f) * d);
    }
}
