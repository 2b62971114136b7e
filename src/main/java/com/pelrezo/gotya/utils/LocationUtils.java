/*
 * Location helpers: how old a fix is, degree-minute-second text, Google Maps page and static-image
 * URLs, a one-line street address from the platform Geocoder, and a near-equality test for map
 * points. The methods are independent and share no state.
 */
package com.pelrezo.gotya.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocationUtils {

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static long getLocationAgeMillis(Location location) {
        // A missing fix counts as infinitely old, so age comparisons treat it as stale.
        if (location == null) {
            return Long.MAX_VALUE;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Uses the monotonic boot clock when the platform offers it, converting nanoseconds to
            // milliseconds; older systems fall back to wall-clock time, which moves if the device
            // clock is changed.
            return (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1000000;
        } else {
            return System.currentTimeMillis() - location.getTime();
        }
    }

    @SuppressLint("DefaultLocale")
    private static String formatCoordinate(double coordinate) {
        // Splits off whole degrees, then minutes and seconds from the fraction; e.g. 45.7625 gives
        // +45 45' 45.00". The sign is printed separately because the parts are taken as absolute
        // values; the default locale picks the decimal separator.
        double minutes = Math.abs(coordinate - (int) coordinate) * 60;
        return String.format("%s%d %d' %02.2f\"", coordinate < 0 ? "-" : "+", Math.abs((int) coordinate), (int) minutes, (minutes - (int) minutes) * 60);
    }

    public static String formatCoordinates(double latitude, double longitude) {
        return (formatCoordinate(latitude) + " " + formatCoordinate(longitude));
    }

    public static String buildMapsUrl(Location location) {
        return buildMapsUrl(location.getLatitude(), location.getLongitude());
    }

    public static String buildMapsUrl(double latitude, double longitude) {
        // Locale.US keeps a dot as the decimal separator; six decimals is about a tenth of a metre
        // of latitude.
        return String.format(Locale.US, "http://maps.google.com/maps?q=(%.6f,%.6f)", latitude, longitude);
    }


    public static String reverseGeocode(Context context, Location location) {
        if (location == null) return null;
        String address = null;
        try {
            List<Address> addresses = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && addresses.size() != 0) {
                StringBuilder sb = new StringBuilder();
                Address addr = addresses.get(0);
                // Builds the first line, then " - " and the second line, then postal code and
                // locality only if not already in the text; e.g. lines "Main St 5" and "1000 City"
                // with postal code 1000 and locality City stay as they are.
                if (addr.getMaxAddressLineIndex() >= 0) sb.append(addr.getAddressLine(0));
                if (addr.getMaxAddressLineIndex() >= 1) sb.append(" - ").append(addr.getAddressLine(1));
                if (addr.getPostalCode() != null && !sb.toString().contains(addr.getPostalCode())) {
                    sb.append(", ").append(addr.getPostalCode());
                }
                if (addr.getLocality() != null && !sb.toString().contains(addr.getLocality())) {
                    sb.append(" ").append(addr.getLocality());
                }
                address = sb.toString();
            }
        } catch (IOException ignored) {
        }
        // Null when there is no location, no result, or the geocoder throws IOException.
        return address;
    }

    /**
     * Builds a static map image URL with a marker at the given position.
     */
    public static String buildStaticMapUrl(double latitude, double longitude, int width, int height) {
        String baseUrl = "http://maps.googleapis.com/maps/api/staticmap";
        return Uri.parse(baseUrl).buildUpon()
                .appendQueryParameter("size", width + "x" + height)
                .appendQueryParameter("sensor", "true")
                .appendQueryParameter("zoom", "14")
                .appendQueryParameter("markers", String.format(Locale.US, "color:blue|%.6f,%.6f", latitude, longitude))
                .build().toString();
    }

    /**
     * @return true if the two LatLng are about the same location.
     */
    public static boolean isSameLocation(LatLng p1, LatLng p2) {
        final double precision = 1e-6d;
        // Tolerance is 1e-6 degrees on each axis separately, e.g. latitudes 10.0000004 and 10.0
        // match.
        return !(Math.abs(p1.latitude - p2.latitude) >= precision) && !(Math.abs(p1.longitude - p2.longitude) >= precision);
    }

}
