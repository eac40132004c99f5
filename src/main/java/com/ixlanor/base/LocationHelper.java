/*
 * Provides a one-shot device location and a reverse-geocoded description of it as a JSON string,
 * all through static state shared by every caller. init must run first: it picks the network
 * provider over GPS, records a state code, reads the last known fix and requests updates. The
 * update listener keeps the first non-null fix and then unregisters. getLocationInfo and
 * getAddress turn a fix into JSON with latitude, longitude, country, city, address and the current
 * state code, where 0,0 means no fix and yields empty strings.
 */
package com.ixlanor.base;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class LocationHelper {

    /**
     * Set by init. Geocoder and the permission checks use it, so it must be set before getAddress
     * receives nonzero coordinates.
     */
    public static Activity mainActivity;
    public static LocationManager locationManager;
    public static boolean isInit=false;

    /**
     * Latest fix, from getLastKnownLocation or the listener; null until one arrives.
     */
    public  static Location location;
    public  static String locationProvider ="";

    public static void init( Activity context ){
        mainActivity= context;

        locationManager = (LocationManager) mainActivity.getSystemService(Context.LOCATION_SERVICE);
        // Only enabled providers are listed; when both are enabled the network one wins.
        List<String> list = locationManager.getProviders(true);

        if (list.contains(LocationManager.NETWORK_PROVIDER)) {
            System.out.println("-----LocationHelper.NETWORK_PROVIDER-----");
            locationProvider = LocationManager.NETWORK_PROVIDER;
            state=1;
        } else if (list.contains(LocationManager.GPS_PROVIDER)) {
            System.out.println("-----LocationHelper.GPS_PROVIDER-----");
            locationProvider = LocationManager.GPS_PROVIDER;
            state=2;
        }else {
            System.out.println("-----LocationHelper.NO LOCATION PROVIDER-----");
            locationProvider = "";
            state=-1;
        }


        // The chosen provider, network or GPS, goes on to the last location and updates; with no
        // provider isInit stays false.
        if(locationProvider.length()>0) {
            // When neither fine nor coarse permission is granted, state ends as -3, which skips
            // the location calls. With either one granted, state keeps its positive provider code.
            if (ActivityCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                System.out.println("-------Build.VERSION.SDK_INT >= 23------");
                state=-2;
            }
            if (ActivityCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED
            ) {
                System.out.println("-------ActivityCompat.checkSelfPermission------");
                state=-3;
            }
            if (state>0) {

                try {
                    location = locationManager.getLastKnownLocation(locationProvider);
                    // Updates come at most every 2000 ms with no minimum distance; any exception
                    // is only printed.
                    locationManager.requestLocationUpdates(locationProvider, 2000, 0, locationListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // isInit becomes true whenever a provider exists, even when permission was missing and
            // no location was requested.
            isInit=true;

        }
    }

    /**
     * Status code reported in every JSON result: 1 network, 2 GPS, -1 no provider, -2 or -3
     * permission missing, -8 previous or given coordinates used, -9 getLocationInfo had a fix, -10
     * geocoding failed, 0 before init.
     */
    public static int state=0;

    static LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location!=null) {
                LocationHelper.location=location;
                // Unregisters after the first fix, so location stays at that value until init runs
                // again.
                removeLocationUpdatesListener();
            }
        }
        @Override
        public void onProviderDisabled(String provider) {}
        @Override
        public void onProviderEnabled(String provider) {}
        @Deprecated
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };


    /**
     * Returns silently when permission is missing; any exception from removeUpdates is only
     * printed.
     */
    public static void removeLocationUpdatesListener(){
        if(locationManager!=null) {
            if (ActivityCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            try {
                locationManager.removeUpdates(locationListener);
            }catch (Exception e){e.printStackTrace();}
        }
    }


    /**
     * With a fix, state is set to -9 before getAddress writes it into the JSON. With none, 0,0
     * gives empty country, city and address together with the earlier state.
     */
    public static String getLocationInfo() {
        if(location!=null) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            state = -9;
            return getAddress(latitude,longitude,false);
        }
        return getAddress(0,0,false);
    }

    /**
     * When getPreviouse is true, a stored non-zero fix replaces the given coordinates. Example:
     * given 10,20 with stored fix 30,40, it reports 30,40 and state -8. With no stored fix, 10,20
     * is used, still -8. Given 0,0 and no fix, state is left unchanged.
     */
    public static String getAddress(double latitude, double longitude,boolean getPreviouse) {
        final JSONObject json= new JSONObject();
        if(getPreviouse) {
            // prefer the last known location when it is a real fix, anywhere but 0,0
            if (location != null) {
                double previousLatitude = location.getLatitude();
                double previousLongitude = location.getLongitude();
                // 0,0 stands for no fix here and below; southern and western places are real.
                if (previousLatitude != 0 || previousLongitude != 0) {
                    latitude = previousLatitude;
                    longitude = previousLongitude;
                }
            }
            if (latitude != 0 || longitude != 0) {
                state = -8;
            }
        }
        try {

            json.put("latitude",latitude);
            json.put("longitude",longitude);

            // The Geocoder is called for any place but 0,0. It may block on network I/O, so callers
            // should not be on the UI thread.
            if (longitude != 0 || latitude != 0) {
                Geocoder gc = new Geocoder(mainActivity, Locale.getDefault());
                List<Address> locationList = gc.getFromLocation(latitude, longitude, 1);
                // A null or empty Geocoder result yields empty strings for the three text keys.
                if (locationList == null || locationList.size() <= 0) {
                    json.put("country","");
                    json.put("city","");
                    json.put("address","");

                }else {

                    Address address = locationList.get(0);
                    // A null first entry leaves country, city and address out of the JSON.
                    if (address != null){
                        json.put("country",address.getCountryName());
                        json.put("city",address.getLocality());

                        int maxIndex = address.getMaxAddressLineIndex();
                        System.out.println("-------getAddress-maxIndex:"+maxIndex);
                        int addIndex=-1;
                        if(maxIndex>=1){
                            addIndex=1;
                        }else if(maxIndex>=0){
                            addIndex=0;
                        }
                        if(addIndex>=0){
                            json.put("address",address.getAddressLine(addIndex));
                        }else{
                            json.put("address","");
                        }
                    }
                }
            } else {
                json.put("country","");
                json.put("city","");
                json.put("address","");
            }
        } catch (Exception e) {
            // On failure state becomes -10, and the JSON keeps whatever keys were put before the
            // exception.
            state=-10;
            System.out.println("------------LocationHelper.getAddress-exception:"+e.getMessage());
            e.printStackTrace();
        }
        try {
            // state is put in its own try so it is recorded even after a geocoding failure.
            json.put("state",state);
        }catch (Exception e){}
        String r=json.toString();
        System.out.println("------------LocationHelper.getAddress-end:"+latitude+","+longitude+","+r);
        return  r;
    }
}
