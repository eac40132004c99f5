/*
 * Checks LocationHelper and the AndroidApi location calls against a shadowed LocationManager, in
 * one test with a one-address Geocoder shadow. Each test resets the helper's static state. It then
 * sets the enabled providers, the location permission and the last known fixes, and reads the JSON
 * the bridge returns: latitude, longitude, country, city, address and a state code. The asserted
 * codes are -1 for no provider and -3 for no permission, and with a fix -9 from GetLocationInfo
 * and -8 from GetLocationInfo2.
 */
package com.ixlanor.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class LocationHelperTest extends LaunchedApp {
    private ShadowLocationManager locations;

    @Before
    public void start() {
        launch();
        // These statics keep their values between calls, so they are cleared to make init run
        // again.
        LocationHelper.isInit = false;
        LocationHelper.location = null;
        LocationHelper.state = 0;
        locations = shadowOf(app.getSystemService(LocationManager.class));
    }

    private void providers(boolean network, boolean gps) {
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
    }

    /**
     * Builds a fix tagged with the network provider; the GPS test still installs it as the GPS
     * last known location.
     */
    private static Location at(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @Test
    public void locationInfoComesFromTheNetworkFix() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        providers(true, true);
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, at(31.25, 121.5));

        // GetLocationInfo initialises the helper on first use, as isInit shows afterwards.
        JSONObject info = new JSONObject(AndroidApi.GetLocationInfo());
        assertEquals(31.25, info.getDouble("latitude"), 1e-9);
        assertEquals(121.5, info.getDouble("longitude"), 1e-9);
        assertEquals(-9, info.getInt("state"));
        // Without a geocoder result the text fields are empty strings, not missing keys.
        for (String key : new String[] {"country", "city", "address"}) {
            assertEquals("", info.getString(key));
        }
        assertTrue(LocationHelper.isInit);

        // a later fix replaces the last known one; GetLocationInfo2 prefers it to the coordinates given
        locations.simulateLocation(at(22.5, 114.0));
        idle();
        info = new JSONObject(AndroidApi.GetLocationInfo2(1.0, 2.0));
        assertEquals(22.5, info.getDouble("latitude"), 1e-9);
        assertEquals(-8, info.getInt("state"));
    }

    @Test
    public void stateCodesTellProviderAndPermission() throws Exception {
        // No provider enabled gives -1 and leaves init unfinished.
        providers(false, false);
        LocationHelper.init(activity);
        assertEquals(-1, LocationHelper.state);
        assertFalse(LocationHelper.isInit);

        // Providers on but no permission granted gives -3 while init completes.
        providers(true, true);
        LocationHelper.init(activity);
        assertEquals(-3, LocationHelper.state);
        assertTrue(LocationHelper.isInit);

        JSONObject info = new JSONObject(AndroidApi.GetLocationInfo());
        assertEquals(0.0, info.getDouble("latitude"), 0);
        assertEquals(-3, info.getInt("state"));
        // getAddress reports the same -3 with an empty country.
        info = new JSONObject(LocationHelper.getAddress(0, 0, true));
        assertEquals("", info.getString("country"));
        assertEquals(-3, info.getInt("state"));
    }

    /** The phone's geocoder knows one place, wherever it is asked. */
    @Implements(Geocoder.class)
    public static class OnePlace {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address place = new Address(Locale.US);
            place.setCountryName("Australia");
            place.setLocality("Sydney");
            place.setAddressLine(0, "George St");
            return Collections.singletonList(place);
        }
    }

    @Test
    @Config(shadows = OnePlace.class)
    public void gpsAloneAndSouthernFixesAreLookedUp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Only GPS is on, so the fix has to come from the GPS provider.
        providers(false, true);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, at(-33.87, 151.21));

        JSONObject info = new JSONObject(AndroidApi.GetLocationInfo());
        assertTrue(LocationHelper.isInit);
        // The negative latitude is kept, and the geocoded country and first address line fill the
        // JSON.
        assertEquals(-33.87, info.getDouble("latitude"), 1e-9);
        assertEquals("Australia", info.getString("country"));
        assertEquals("George St", info.getString("address"));
        assertEquals(-9, info.getInt("state"));

        info = new JSONObject(AndroidApi.GetLocationInfo2(1.0, 2.0));
        assertEquals(-33.87, info.getDouble("latitude"), 1e-9);
        assertEquals("Sydney", info.getString("city"));
        assertEquals(-8, info.getInt("state"));
    }
}
