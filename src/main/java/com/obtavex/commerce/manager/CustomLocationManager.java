/*
 * Reads the device position and keeps it current. Latitude and longitude are stored as strings in
 * AppDataManager's in-memory map under "latitude" and "longitude". setLocation runs at
 * construction and tries the network provider first. It registers the GPS provider as well only
 * when the network route produced no last-known fix, and it registers this object as the listener
 * each time. onLocationChanged overwrites the same two keys on every update, and stopUsingGPS
 * removes the registrations. Although the class extends Service, getInstance builds it directly
 * from a Context.
 */
package com.obtavex.commerce.manager;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;

public class CustomLocationManager extends Service implements LocationListener {

    private final Context mContext;

    /**
     * The last fix read by setLocation; the GPS branch runs only while this is still null.
     * onLocationChanged does not update it, because its parameter of the same name shadows this
     * field.
     */
    Location location; // location

    // The minimum distance to change Updates in meters
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 meters

    // The minimum time between updates in milliseconds
    private static final long MIN_TIME_BW_UPDATES = 60000; // 1 minute

    // Declaring a Location Manager
    protected LocationManager locationManager;

    private static CustomLocationManager _instance = null;

    public CustomLocationManager(Context context) {
        this.mContext = context;
        // Creating the instance starts requesting updates at once, whenever permission is granted
        // and a provider is enabled.
        setLocation();
    }

    /**
     * Only the context passed on the first call is kept; contexts passed to later calls are
     * ignored.
     */
    public static CustomLocationManager getInstance(Context context) {
        if (_instance == null) {
            synchronized (AppDataManager.class) {
                _instance = new CustomLocationManager(context);
            }
        }
        return _instance;
    }


    public void setLocation() {
        try {
            locationManager = (LocationManager) mContext.getSystemService(LOCATION_SERVICE);

            // getting GPS status
            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // getting network status
            boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // With both providers disabled, nothing is registered and any coordinates already
            // stored stay as they were.
            if (!isGPSEnabled && !isNetworkEnabled) {
                // no network provider is enabled

            } else {

                // Both branches need ACCESS_FINE_LOCATION. Without it, no updates are requested
                // and no coordinates are stored.
                if (isNetworkEnabled && ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Updates arrive at most once per 60000 ms, and only after the device has
                    // moved 10 meters.
                    locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            MIN_TIME_BW_UPDATES,
                            MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                    if (locationManager != null) {
                        location = locationManager
                                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                        if (location != null) {
                            AppDataManager.getInstance().putData("latitude",""+location.getLatitude());
                            AppDataManager.getInstance().putData("longitude",""+location.getLongitude());
                        }
                    }
                }

                // If the network provider gave a last-known fix, GPS is not registered. If it gave
                // none, GPS is registered too, so both providers can be active together.
                if (isGPSEnabled && location==null) {
                    if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        locationManager.requestLocationUpdates(
                                LocationManager.GPS_PROVIDER,
                                MIN_TIME_BW_UPDATES,
                                MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                        if (locationManager != null) {
                            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            if (location != null) {
                                AppDataManager.getInstance().putData("latitude",""+location.getLatitude());
                                AppDataManager.getInstance().putData("longitude",""+location.getLongitude());
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Exceptions from the provider calls are printed and swallowed, so construction still
            // succeeds without a location.
            e.printStackTrace();
        }

    }


    /**
     * Stop using GPS listener
     * Calling this function will stop using GPS in your app
     */
    public void stopUsingGPS(){

        if(locationManager != null){
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // One call removes the registrations on both providers, since the same listener
                // was used for each. It runs only while the permission is still granted.
                locationManager.removeUpdates(CustomLocationManager.this);
            }
        }
    }

    /**
     * Function to check GPS/wifi enabled
     * @return boolean
     * */
    public boolean canGetLocation() {
        // True only when at least one provider is enabled and fine location permission is granted.
        // For example, with GPS off, network on and permission denied, the result is false.
        boolean result = true;
        LocationManager locationManager = (LocationManager) mContext
                .getSystemService(Context.LOCATION_SERVICE);

        boolean isGPSEnabled = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);

        boolean isNetworkEnabled = locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        int resultLocationFine = ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION);

        if (isGPSEnabled || isNetworkEnabled) {

            if(resultLocationFine == PackageManager.PERMISSION_GRANTED) {
                result = true;
            }
            else{
                result = false;
            }

        } else {
            result = false;
        }

        return result;
    }

    @Override
    public void onLocationChanged(Location location) {

            // Concatenation stores the Double.toString form, e.g. "37.5", replacing whatever
            // setLocation wrote.
            AppDataManager.getInstance().putData("latitude",""+location.getLatitude());
            AppDataManager.getInstance().putData("longitude",""+location.getLongitude());

    }

    /**
     * Provider changes are ignored; updates are not registered again when a provider is
     * re-enabled.
     */
    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null refuses any attempt to bind to this service.
        return null;
    }
}
