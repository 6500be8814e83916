package com.talronex.example;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;

/**
 * Android's Geocoder as the example host (and a test) supplies it: every location is at the
 * address set here, none while it is null.
 */
@Implements(Geocoder.class)
public class HostGeocoder {

    public static Address address;

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return address == null ? Collections.<Address>emptyList() : Collections.singletonList(address);
    }
}
