/*
 * Collects location fixes from both the GPS and network providers and forwards them to a listener
 * until one fix is accurate enough. The caller sets the LocationManager, the listener and the
 * desired accuracy, then calls startUpdates. Each fix newer than the start time goes to the
 * listener. The first fix whose accuracy is below the threshold unregisters the updater from both
 * providers.
 */
package com.galrator.cloudeftpossdk.utils;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class LocationUpdater implements LocationListener {

    private LocationManager locationManager;

    public LocationManager getLocationManager() {
        return locationManager;
    }

    public void setLocationManager(LocationManager locationManager) {
        this.locationManager = locationManager;
    }

    private ILocationUpdateListener listener;

    public void setListener(ILocationUpdateListener listener) {
        this.listener = listener;
    }

    public ILocationUpdateListener getListener() {
        return listener;
    }

    /**
     * Accuracy threshold in metres, starting at 0. Since getAccuracy is never below 0, updates
     * then never stop on their own until a threshold is set.
     */
    private float desiredAccuracy;

    public float getDesiredAccuracy() {
        return desiredAccuracy;
    }

    public void setDesiredAccuracy(float desiredAccuracy) {
        this.desiredAccuracy = desiredAccuracy;
    }

    /**
     * Wall-clock time of the last startUpdates call. It is compared with each fix's time to drop
     * fixes that were recorded before the request.
     */
    private long startTime;


    /**
     * Does nothing when no LocationManager has been set.
     */
    public void startUpdates(){
        if (locationManager != null) {
            // A minimum time and distance of 0 ask for every update. Without location permission,
            // requestLocationUpdates throws SecurityException.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
            startTime = System.currentTimeMillis();
        }
    }

    public void stopUpdates(){
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (listener != null) {
            if (location.getTime() > startTime) {
                listener.locationUpdated(location);
            }
        }

        // The accuracy check runs even with no listener set, and even for stale fixes. Example:
        // with desiredAccuracy 20, a fresh fix with accuracy 12 is forwarded and then updates are
        // removed.
        if(location.getAccuracy() < desiredAccuracy){
            stopUpdates();
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    public interface ILocationUpdateListener {
        void locationUpdated(Location location);
    }
}
