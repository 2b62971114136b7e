// Stand-in for Google Play services maps model (not served): a marker's position and whether its info window is open.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public class Marker {
    private final GoogleMap.InfoWindowAdapter infoWindows;
    private LatLng position;
    private boolean infoWindowShown;

    /**
     * The adapter is the map's, which hands the request on to the adapter set on the map.
     */
    public Marker(MarkerOptions options, GoogleMap.InfoWindowAdapter infoWindows) {
        this.position = options.position;
        this.infoWindows = infoWindows;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    /**
     * Asks for the whole window first and for the contents only when no window is given.
     */
    public void showInfoWindow() {
        infoWindowShown = true;
        if (infoWindows.getInfoWindow(this) == null) {
            infoWindows.getInfoContents(this);
        }
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
