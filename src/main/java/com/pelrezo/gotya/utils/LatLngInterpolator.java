package com.pelrezo.gotya.utils;

import com.google.android.gms.maps.model.LatLng;

/**
 * Computes a point a given fraction of the way from one LatLng to another.
 */
public interface LatLngInterpolator {
    public LatLng interpolate(float fraction, LatLng a, LatLng b);

    public class LinearInterpolator implements LatLngInterpolator {
        @Override
        public LatLng interpolate(float fraction, LatLng a, LatLng b) {
            // Plain linear blend per axis: fraction 0.25 from (0,0) to (8,4) gives (2,1).
            double lat = (b.latitude - a.latitude) * fraction + a.latitude;
            double lng = (b.longitude - a.longitude) * fraction + a.longitude;
            return new LatLng(lat, lng);
        }
    }
}
