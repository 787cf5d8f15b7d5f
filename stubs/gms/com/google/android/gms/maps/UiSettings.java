// Stand-in for Google Play services' map UiSettings.
package com.google.android.gms.maps;

public final class UiSettings {
    boolean mapToolbarEnabled = true;

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }
}
