package com.telnolin.android.theftprotection;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresPermission;

import com.telnolin.android.internal.utils.IkarusPermissionChecker;
import com.telnolin.android.internal.utils.Log;

/**
 * This class is able to track the current device location.
 * 
 * To obtain the device position, the run() method should be called.
 * After the position was obtained, one of the onXXX methods will be called.
 * 
 * To check if this service is available on the device, call {@link #isAvailable(Context)}.
 * 
 * This class needs ACCESS_FINE_LOCATION permission.
 * 
 */
public abstract class IkarusLocationTracking {
    @NonNull
    private final Context context;

    /**
     * Creates a new instance of this class. Does not perform any heavy I/O
     * operation so it can safely used on the GUI thread.
     * 
     * @param context
     *            the context, cannot be null.
     */
    public IkarusLocationTracking(@NonNull Context context) {
        // Checked explicitly because @NonNull is not enforced at run time. Failing here keeps a
        // null from reaching the later getSystemService calls, which run on other threads.
        if(context == null)
            throw new NullPointerException("context cannot be null");
        this.context = context;

        // Each timeout and its listener refer to each other: the listener cancels its timeout when
        // a fix arrives, and the timeout removes the listener when it fires. The timeouts are
        // built first so the listener constructors can take them, and each timeout is then given
        // its listener.
        gpsLocationListenerTimeout = new GpsLocationListenerTimeout();
        networkLocationListenerTimeout = new NetworkLocationListenerTimeout();

        gpsLocationListener = new TimedLocationListener(gpsLocationListenerTimeout);
        networkLocationListener = new TimedLocationListener(networkLocationListenerTimeout);

        gpsLocationListenerTimeout.setListenerToBeStopped(gpsLocationListener);
        networkLocationListenerTimeout.setListenerToBeStopped(networkLocationListener);
    }

    /**
     * Starts the location tracking. This method should be called in the {@link Thread#run()}
     * method or by a {@link Runnable} running on its own {@link Thread}.
     */
    public final void run() {
        // Starts the chain GPS, then network, then last known position. Each step passes to the
        // next when its provider is disabled or its timeout fires.
        startGpsLocationObtaining();
    }

    /**
     * Both handlers post to the main thread, where the listeners are also registered. The timeout
     * runnables and onLocationChanged therefore never run at the same time, so the canceled flag
     * needs no locking.
     */
    private final Handler gpsTimeoutHandler = new Handler(Looper.getMainLooper());
    private final Handler networkTimeoutHandler = new Handler(Looper.getMainLooper());

    // 1 minute.
    private static final long GPS_LISTENER_TIMEOUT_MILLISECONDS = 60 * 1000;
    /**
     * In the worst case the last known position is tried after 60 s of GPS plus 60 s of network,
     * 120 s in all.
     */
    private static final long NETWORK_LISTENER_TIMEOUT_MILLISECONDS = 60 * 1000;

    /*
     * Two timeouts are handled: if the GPS timeout occurs, we cancel the GPS listener and start
     * the network listener. When the network timeout occurs, the last known location is tried.
     */
    private final GpsLocationListenerTimeout gpsLocationListenerTimeout;
    private final NetworkLocationListenerTimeout networkLocationListenerTimeout;

    private final LocationListener gpsLocationListener;
    private final LocationListener networkLocationListener;

    /**
     * Uses only the first fix: it cancels its own timeout, reports the location, then unregisters
     * itself from the provider.
     */
    private class TimedLocationListener implements LocationListener {
        private final LocationListenerTimeout timeout;

        public TimedLocationListener(@NonNull LocationListenerTimeout timeout) {
            assert timeout != null : "timeout cannot be null";
            this.timeout = timeout;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        @RequiresPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        public void onLocationChanged(Location location) {
            Log.i("Received location, canceling corresponding timeout");
            // Cancelled before the callback runs, so a timeout already queued behind this call
            // does nothing and does not start the next fallback step.
            timeout.cancel();

            onLocationInformationAvailable(location);

            LocationManager locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            //noinspection ConstantConditions
            locationManager.removeUpdates(this);
        }
    }

    @RequiresPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    private void startGpsLocationObtaining() {
        final LocationManager locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

        if(locationManager != null) {
            // Throttling passed to the provider: at most one update per 30 s and per 50 m. The
            // listener unregisters after its first fix.
            final long minTime = 30 * 1000; // milliseconds
            final float minDistance = 50; // meters

            boolean permissionAvailable = IkarusPermissionChecker.hasOwnAppPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);

            // Without the permission, the callback is told and the GPS branch below is skipped, so
            // control moves on to the network step.
            if(!permissionAvailable) {
                Log.w("ACCESS_FINE_LOCATION permission not available");
                onPermissionNotAvailable(Manifest.permission.ACCESS_FINE_LOCATION);
            }

            if(permissionAvailable && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Log.i("Starting GPS location listener");

                // Looper needed to post to a different thread. Starting the listener must be done
                // on the thread with the Looper. Callback will be called on the same thread.
                // See {@link LocationManager#requestLocationUpdates} for more info.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @RequiresPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    public void run() {
                        // Registered from the main thread, so fixes are delivered on the main
                        // looper.
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, gpsLocationListener);

                        Log.i("Starting GPS timeout");
                        // Any pending GPS timeout is removed first, so a repeated run() leaves
                        // only one queued, and a fix of an earlier run no longer cancels it.
                        gpsTimeoutHandler.removeCallbacks(gpsLocationListenerTimeout);
                        gpsLocationListenerTimeout.canceled = false;
                        gpsTimeoutHandler.postDelayed(gpsLocationListenerTimeout, GPS_LISTENER_TIMEOUT_MILLISECONDS);
                    }
                });
            }
            else {
                Log.i("No GPS available");
                startNetworkLocationObtaining();
            }
        }
        else {
            Log.e("getSystemService(Context.LOCATION_SERVICE) returned null for GPS service!");
            onLocationCannotBeObtained();
        }
    }

    @RequiresPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    private void startNetworkLocationObtaining() {
        final LocationManager locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

        if(locationManager != null) {
            // Without the permission or with the network provider disabled, the chain goes
            // straight to the cached positions.
            if(IkarusPermissionChecker.hasOwnAppPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                final long minTime = 30 * 1000; // milliseconds
                final float minDistance = 50; // meters

                Log.i("Starting network location listener");

                // Looper needed to post to a different thread. Starting the listener must be done
                // on the thread with the Looper. Callback will be called on the same thread.
                // See {@link LocationManager#requestLocationUpdates} for more info.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @RequiresPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    public void run() {
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, networkLocationListener);

                        Log.i("Starting network timeout");
                        networkTimeoutHandler.removeCallbacks(networkLocationListenerTimeout);
                        networkLocationListenerTimeout.canceled = false;
                        networkTimeoutHandler.postDelayed(networkLocationListenerTimeout, NETWORK_LISTENER_TIMEOUT_MILLISECONDS);
                    }
                });
            }
            else {
                Log.i("No network service available, attempting to retrieve last known location");
                tryLastKnownPosition();
            }
        }
        else {
            Log.e("getSystemService(Context.LOCATION_SERVICE) returned null for network service, cannot do anything else!");
        }
    }

    /**
     * Posted with a delay when a provider starts. If no fix cancelled it first, it stops its
     * listener and then runs additionalStep(). The flag is written and read only on the main
     * thread.
     */
    private abstract class LocationListenerTimeout implements Runnable {
        private LocationListener listenerToBeStopped;

        public void setListenerToBeStopped(@NonNull LocationListener listenerToBeStopped) {
            assert listenerToBeStopped != null : "listener to be stopped cannot be null";
            this.listenerToBeStopped = listenerToBeStopped;
        }


        @Override
        @RequiresPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        public final void run() {
            assert listenerToBeStopped != null : "listener to be stopped cannot be null";
            Log.i("LocationListenerTimeout run() called, canceled == " + (canceled ? "true" : "false"));

            if(!canceled) {
                // Otherwise it already completed successfully
                stopLocationListener();
                additionalStep();
            }
        }

        @RequiresPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        private void stopLocationListener() {
            LocationManager locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            if(locationManager != null) {
                Log.i("Timeout reached, stopping " + this.toString());
                locationManager.removeUpdates(listenerToBeStopped);
            }
        }


        /**
         * Moves to the next step of the chain: GPS goes to network, and network goes to the last
         * known position.
         */
        protected abstract void additionalStep();

        boolean canceled = false;

        private void cancel() {
            canceled = true;
        }
    }

    private class GpsLocationListenerTimeout extends LocationListenerTimeout {
        @Override
        @RequiresPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        protected void additionalStep() {
            Log.i("GPS location listener timed out, starting network location listener");
            startNetworkLocationObtaining();
        }

        @Override
        public String toString() {
            // Gives the short name used in the "Timeout reached, stopping" log line.
            return GpsLocationListenerTimeout.class.getSimpleName();
        }
    }

    private class NetworkLocationListenerTimeout extends LocationListenerTimeout {
        @Override
        @RequiresPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        protected void additionalStep() {
            Log.i("Network location listener timed out, attempting to retrieve last known location");
            tryLastKnownPosition();
        }

        @Override
        public String toString() {
            return NetworkLocationListenerTimeout.class.getSimpleName();
        }
    }

    /**
     * Final fallback. The cached GPS fix is preferred over the cached network fix. If both are
     * null, onLocationCannotBeObtained is called.
     */
    @RequiresPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    private void tryLastKnownPosition() {
        boolean permissionAvailable = IkarusPermissionChecker.hasOwnAppPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);

        if(!permissionAvailable) {
            Log.w("ACCESS_FINE_LOCATION permission not available");
            onPermissionNotAvailable(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        LocationManager locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

        Location location = null;
        //noinspection ConstantConditions
        if(permissionAvailable) {
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null)
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        // Without the permission, neither lookup runs, so location stays null. The caller then
        // gets onPermissionNotAvailable followed by onLocationCannotBeObtained.
        if (location == null) {
            Log.e("Retrieving last known location failed for both GPS and network service type!");
            onLocationCannotBeObtained();
        } else {
            Log.i("Sending last known location SMS");
            onLocationInformationAvailable(location);
        }
    }

    /**
     * Called if the location services could not be used or no location could be obtained,
     * not even the last known one.
     */
    protected abstract void onLocationCannotBeObtained();

    /**
     * Called if the ACCESS_FINE_LOCATION permission was not set for the app.
     * 
     * @param permission the {@link Manifest.permission} that is not available.
     */
    protected abstract void onPermissionNotAvailable(String permission);

    /**
     * Called if the location of the device has been successfully obtained with one of the
     * available location providers. The location object contains the information.
     * 
     * Note that Android uses caching to avoid using a lot of power, so this location could also
     * be outdated.
     * 
     * @param location
     *            the non-null location object.
     */
    protected abstract void onLocationInformationAvailable(Location location);

    /**
     * Checks if this utility is available on the current device, i.e. if the GPS or the network
     * location provider is enabled.
     * 
     * In particular circumstances it may return true but {@link #run()} may find out the service
     * is not available. You should handle the
     * {@link IkarusLocationTracking#onLocationCannotBeObtained()} method anyway.
     * 
     * @param context
     *            the non-null context to be used.
     * @return true if the service is available, false otherwise.
     */
    public static boolean isAvailable(@NonNull Context context) {
        LocationManager locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

        if (locationManager == null) {
            return false;
        }

        // Only checks that a provider is enabled. Permission is not checked, so run() can still
        // end in onPermissionNotAvailable.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
               locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Truncates rather than rounds the decimal text to 10 characters. For example, 48.858370123
     * becomes "48.8583701". A minus sign uses one of the ten, so -48.858370123 becomes
     * "-48.858370".
     */
    private static String getCoordinateAsString(double coordinate) {
        final String coordinateAsString = String.valueOf(coordinate);
        if (coordinateAsString.length() > MAX_COORDINATE_STRING_LENGTH) {
            return coordinateAsString.substring(0, MAX_COORDINATE_STRING_LENGTH);
        } else {
            return coordinateAsString;
        }
    }

    // Android sometimes returns latitude and longitude with more decimals. Strip these. 
    private static final int MAX_COORDINATE_STRING_LENGTH = 10;

    /**
     * Gets the Google Maps address of the specified {@link Location}. It does not need the
     * Google Play Services SDK.
     * 
     * @param topLevelDomain
     *            the top level domain in unicode, for instance "it" for http://www.google.it.
     * @param location
     *            a non-null {@link Location} object.
     * @return the address that, if opened in a browser, will show the location
     *         on Google Maps.
     */
    @NonNull
    public static String getGoogleMapsAddress(@NonNull String topLevelDomain, @NonNull Location location) {
        if (topLevelDomain == null) {
            throw new NullPointerException("topLevelDomain cannot be null");
        }
        if (location == null) {
            throw new NullPointerException("location cannot be null");
        }

        final double latitude = location.getLatitude();
        final double longitude = location.getLongitude();

        final String latitudeAsString = getCoordinateAsString(latitude);
        final String longitudeAsString = getCoordinateAsString(longitude);

        return "https://maps.google." + topLevelDomain + "/?q=" + latitudeAsString + ",+" + longitudeAsString;
    }
}
