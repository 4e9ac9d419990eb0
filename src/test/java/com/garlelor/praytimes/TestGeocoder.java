/*
 * Shadows Geocoder with an in-memory list of places. Tests register addresses with place; name
 * lookups match by substring and reverse lookups within a 0.1-degree box. Setting down makes both
 * lookups throw IOException. The resetter empties the list and clears the flag between tests
 * because both are static.
 */
package com.garlelor.praytimes;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The device's geocoding service for tests: a few known places, searched by name or nearness. */
@Implements(Geocoder.class)
public class TestGeocoder {

    /**
     * Shared by every Geocoder instance; emptied by reset.
     */
    static final List<Address> PLACES = new ArrayList<>();
    static boolean down;

    static Address place(String feature, String locality, String country, double lat, double lng) {
        Address a = new Address(Locale.ENGLISH);
        a.setFeatureName(feature);
        a.setLocality(locality);
        a.setCountryName(country);
        a.setLatitude(lat);
        a.setLongitude(lng);
        PLACES.add(a);
        return a;
    }

    @Resetter
    public static void reset() {
        PLACES.clear();
        down = false;
    }

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults) throws IOException {
        if (down)
            throw new IOException("service not available");
        List<Address> found = new ArrayList<>();
        for (Address a : PLACES)
            if (((a.getFeatureName() + " " + a.getLocality()).toLowerCase().contains(name.toLowerCase())
                    || name.toLowerCase().contains(a.getLocality().toLowerCase())) && found.size() < maxResults)
                found.add(a);
        return found;
    }

    @Implementation
    protected List<Address> getFromLocation(double lat, double lng, int maxResults) throws IOException {
        if (down)
            throw new IOException("service not available");
        List<Address> found = new ArrayList<>();
        for (Address a : PLACES)
            if (Math.abs(a.getLatitude() - lat) < 0.1 && Math.abs(a.getLongitude() - lng) < 0.1)
                found.add(a);
        return found;
    }
}
