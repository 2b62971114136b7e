// Stand-in for Google Play services maps model (not served): what GoogleMap.addMarker builds a Marker from.
package com.google.android.gms.maps.model;

public class MarkerOptions {
    LatLng position;
    boolean draggable;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }
}
