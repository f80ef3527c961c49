/*
 * Stand-in for the device's geocoder under Robolectric (registered in robolectric.properties):
 * Robolectric's own Geocoder shadow answers a Geocoder that the app makes itself with nothing.
 * This one answers from the place table of the weather stand-in: getFromLocation gives the
 * nearest place within two degrees (none further off, as at sea), getFromLocationName up to
 * maxResults places whose name starts with the text.
 */
package stubs;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class ShadowGeocoderStandIn {

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        Object[] nearest = null;
        double best = 2 * 2;
        for (Object[] place : WeatherServer.PLACES) {
            double dLat = (Double) place[3] - latitude;
            double dLon = (Double) place[4] - longitude;
            if (dLat * dLat + dLon * dLon < best) {
                best = dLat * dLat + dLon * dLon;
                nearest = place;
            }
        }
        List<Address> addresses = new ArrayList<>();
        if (nearest != null && maxResults > 0) {
            addresses.add(address(nearest));
        }
        return addresses;
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        List<Address> addresses = new ArrayList<>();
        String text = locationName.trim().toLowerCase(Locale.ROOT);
        for (Object[] place : WeatherServer.PLACES) {
            if (!text.isEmpty() && addresses.size() < maxResults
                    && ((String) place[0]).toLowerCase(Locale.ROOT).startsWith(text)) {
                addresses.add(address(place));
            }
        }
        return addresses;
    }

    private static Address address(Object[] place) {
        Address address = new Address(Locale.getDefault());
        address.setLocality((String) place[0]);
        address.setCountryName((String) place[1]);
        address.setCountryCode((String) place[2]);
        address.setLatitude((Double) place[3]);
        address.setLongitude((Double) place[4]);
        return address;
    }
}
