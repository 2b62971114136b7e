// Stand-in for Google Play services maps (not served): there are no on-screen controls, so the settings change nothing.
package com.google.android.gms.maps;

public class UiSettings {
    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
