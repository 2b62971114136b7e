/*
 * Checks the text form of coordinates and maps links, reverse geocoding through a shadowed
 * Geocoder, and the comparison of interpolated map positions.
 */
package com.pelrezo.gotya.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LocationUtilsTest {

    @Test
    public void formatsCoordinatesAndMapsUrls() {
        // Number formatting follows the default locale, so the locale is pinned to US to get a dot
        // as the decimal separator.
        Locale.setDefault(Locale.US);
        // Degrees, minutes and seconds: 48.8584 gives 48 degrees, then 0.8584 × 60 = 51.504 gives
        // 51 minutes, and 0.504 × 60 = 30.24 seconds. 2.2945 gives 2, 17 and 40.20 the same way,
        // and the URL uses six decimals.
        assertEquals("+48 51' 30.24\" +2 17' 40.20\"", LocationUtils.formatCoordinates(48.8584, 2.2945));
        assertEquals("http://maps.google.com/maps?q=(48.858400,2.294500)", LocationUtils.buildMapsUrl(48.8584, 2.2945));
    }

    @Test
    public void negativeCoordinatesKeepTheirSign() {
        Locale.setDefault(Locale.US);
        // The sign stays even when the whole degrees are zero: -0.1246 gives -0, then 0.1246 × 60
        // = 7.476 gives 7 minutes, and 0.476 × 60 = 28.56 seconds.
        assertEquals("-22 57' 6.84\" -0 7' 28.56\"", LocationUtils.formatCoordinates(-22.9519, -0.1246));
    }

    /** A geocoder that finds a two-line address anywhere. */
    @Implements(Geocoder.class)
    public static class TwoLineGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, "Champ de Mars");
            address.setAddressLine(1, "5 Avenue Anatole France");
            return Arrays.asList(address);
        }
    }

    @Test
    @Config(shadows = TwoLineGeocoder.class)
    public void reverseGeocodingKeepsTheFirstAddressLines() {
        // The first two address lines are joined with a spaced dash.
        assertEquals("Champ de Mars - 5 Avenue Anatole France",
                LocationUtils.reverseGeocode(RuntimeEnvironment.getApplication(), new Location("gps")));
    }

    @Test
    public void interpolatesAndComparesPositions() {
        // Halfway between (10, 20) and (20, 40) is (15, 30).
        LatLng mid = new LatLngInterpolator.LinearInterpolator().interpolate(0.5f, new LatLng(10, 20), new LatLng(20, 40));
        assertTrue(LocationUtils.isSameLocation(new LatLng(15, 30), mid));
        // A longitude difference of 0.001 degrees already counts as a different place.
        assertFalse(LocationUtils.isSameLocation(new LatLng(15, 30), new LatLng(15, 30.001)));
    }
}
