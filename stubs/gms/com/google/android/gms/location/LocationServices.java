// Stand-in for Google Play services' LocationServices: the fused location provider lives in the
// Google Play services host app, so this one answers from Android's own LocationManager (GPS and
// network providers): the newest last known fix, and updates from both providers.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public final class LocationServices {
    public static final Object API = new Object();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static final class FusedLocationProviderApi {
        private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

        private static LocationManager manager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }

        public Location getLastLocation(GoogleApiClient client) {
            Location newest = null;
            for (String provider : PROVIDERS) {
                Location fix = manager(client).getLastKnownLocation(provider);
                if (fix != null && (newest == null || fix.getTime() > newest.getTime())) newest = fix;
            }
            return newest;
        }

        public void requestLocationUpdates(final GoogleApiClient client, LocationRequest request, final LocationListener listener) {
            final android.location.LocationListener forward = new android.location.LocationListener() {
                public void onLocationChanged(Location location) { listener.onLocationChanged(location); }
                public void onStatusChanged(String provider, int status, Bundle extras) {}
                public void onProviderEnabled(String provider) {}
                public void onProviderDisabled(String provider) {}
            };
            for (String provider : PROVIDERS) {
                // every fix the providers give is handed on, whatever the request's intervals
                manager(client).requestLocationUpdates(provider, 0, 0, forward, Looper.getMainLooper());
            }
            client.onDisconnect(new Runnable() {
                public void run() { manager(client).removeUpdates(forward); }
            });
        }
    }
}
