// Device stand-in: the device's reverse geocoding service, answering from a few known places (the
// nearest within one degree); while "available" is cleared it fails as a device without the
// service or network does.
package com.belmetor.squidvpn.host;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class ShadowGeocoderHost {
    public static volatile boolean available = true;
    private static final Object[][] PLACES = {
            {37.39, -122.08, "Mountain View", "United States", "US"},
            {40.71, -74.01, "New York", "United States", "US"},
            {51.51, -0.13, "London", "United Kingdom", "GB"},
            {35.68, 139.69, "Tokyo", "Japan", "JP"},
    };

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        if (!available) {
            throw new IOException("Service not Available");
        }
        // Unlike Android's Geocoder, which throws IllegalArgumentException for a latitude outside
        // -90..90 or a longitude outside -180..180, this stub checks neither and just finds no
        // place.
        List<Address> found = new ArrayList<>();
        for (Object[] place : PLACES) {
            if (found.size() < maxResults && Math.abs((double) place[0] - latitude) < 1 && Math.abs((double) place[1] - longitude) < 1) {
                Address address = new Address(Locale.getDefault());
                address.setLatitude((double) place[0]);
                address.setLongitude((double) place[1]);
                address.setLocality((String) place[2]);
                address.setCountryName((String) place[3]);
                address.setCountryCode((String) place[4]);
                found.add(address);
            }
        }
        return found;
    }
}
