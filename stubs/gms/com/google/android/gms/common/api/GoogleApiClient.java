// Stand-in for Google Play services' GoogleApiClient: there is no Google Play services host app
// here, so connect() succeeds at once and calls the connection callbacks back on the main thread;
// disconnect() ends what was started through the client (the location updates it asked for).
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle bundle);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final List<Runnable> onDisconnect = new ArrayList<Runnable>();

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        callbacks = builder.callbacks;
    }

    public Context getContext() {
        return context;
    }

    public void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                for (ConnectionCallbacks callback : callbacks) callback.onConnected(null);
            }
        });
    }

    public void disconnect() {
        for (Runnable end : onDisconnect) end.run();
        onDisconnect.clear();
    }

    /** Stand-in plumbing: what disconnect() ends (used by LocationServices). */
    public void onDisconnect(Runnable end) {
        onDisconnect.add(end);
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Object api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
