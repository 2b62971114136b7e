// Stand-in for Google Play services maps model (not served): what GoogleMap.addMarker builds a Marker from.
package com.google.android.gms.maps.model;

public class MarkerOptions {
    LatLng position;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    /**
     * The map takes no drags, so the flag is not kept.
     */
    public MarkerOptions draggable(boolean draggable) {
        return this;
    }
}
