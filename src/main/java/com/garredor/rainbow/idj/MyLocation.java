/*
 * Gets a device location from whichever of the GPS and network providers are enabled, and falls
 * back to the last known fix after a timeout. getLocation stores the callback, checks the
 * providers (offering to open location settings when GPS is off), starts updates on each enabled
 * provider and schedules GetLastLocation on a Handler. The first listener fix cancels that
 * scheduled task and goes to the LocationResult; if the task runs first, it reports the newer
 * cached fix or couldntFindLocation. The listeners, handler, task and enabled flags are shared
 * fields, so getLocation must run before any listener or the task can fire.
 */
package com.garredor.rainbow.idj;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

public class MyLocation {
    /**
     * Fetched once on the first getLocation call and reused by later calls, the listeners and the
     * fallback task.
     */
    LocationManager lm;

    LocationResult locationResult;

    Handler _timeoutHandler;

    /**
     * Set by getLocation and read by GetLastLocation to decide which cached fixes to query; stays
     * false for a provider whose _shouldUse flag is off.
     */
    boolean gps_enabled = false;

    boolean network_enabled = false;

    boolean _shouldUseGPS = true;

    boolean _shouldUseNetwork = true;

    /**
     * Milliseconds; with 20000 the fallback runs 20 s after getLocation unless a fix arrives
     * first, and 0 or less schedules no fallback at all.
     */
    int _timeoutBeforeUsingPreviousLocation = 20000;

    private int _minLocationUpdateDelay = 0;

    private int _minLocationUpdateDistance = 0;

    /**
     * When false, the first fix unregisters updates instead of leaving them running.
     */
    private boolean _shouldKeepUpdating = true;

    public boolean getLocation(Context context, LocationResult result) {
        // I use LocationResult callback class to pass location value from
        // MyLocation to user code.

        locationResult = result;
        if (lm == null) {
            lm = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);
        }

        // exceptions will be thrown if provider is not permitted.
        if (_shouldUseGPS) {
            // isProviderEnabled can throw when the location permission is missing; the exception
            // is swallowed and the flag keeps its earlier value.
            try {
                gps_enabled = lm
                        .isProviderEnabled(LocationManager.GPS_PROVIDER);
                // The dialog does not block; getLocation goes on at once with GPS left out for
                // this call.
                if (!gps_enabled) {
                    askToEnableGPS(context);
                }
            } catch (Exception ex) {
            }
        }
        if (_shouldUseNetwork) {
            try {
                network_enabled = lm
                        .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ex) {
            }
        }

        // don't start listeners if no provider is enabled
        if (!gps_enabled && !network_enabled)
            return false;

        // Delay and distance both default to 0, so the provider may deliver fixes as often as it
        // produces them.
        if (gps_enabled)
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    getMinLocationUpdateDelay(),
                    getMinLocationUpdateDistance(), locationListenerGps);
        if (network_enabled)
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    getMinLocationUpdateDelay(),
                    getMinLocationUpdateDistance(), locationListenerNetwork);
        if (_timeoutBeforeUsingPreviousLocation > 0) {
            // new Handler() binds to the calling thread's Looper, so getLocation must run on a
            // thread that has one for the fallback to fire.
            _timeoutHandler = new Handler();
            _getLastLocationTask = new GetLastLocation();
            _timeoutHandler.postDelayed(_getLastLocationTask,
                    _timeoutBeforeUsingPreviousLocation);
        }
        return true;
    }

    /**
     * Non-cancelable dialog: the positive button opens the system location source settings, the
     * negative one just dismisses; provider state is not checked again afterwards.
     */
    private void askToEnableGPS(final Context context) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(
                context.getString(R.string.map_gps_disabledalert_title))
                .setCancelable(false)
                .setPositiveButton(
                        context.getString(R.string.map_gps_disabledalert_enablebutton),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                    final int id) {
                                final Intent i = new Intent(
                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                context.startActivity(i);
                            }
                        });
        builder.setNegativeButton(
                context.getString(R.string.map_gps_disabledalert_cancelbutton),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog,
                            final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Each GPS fix removes the pending fallback so it cannot report an older cached fix
     * afterwards, then forwards the fix tagged "gps"; when updates should stop, both listeners are
     * removed.
     */
    LocationListener locationListenerGps = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            _timeoutHandler.removeCallbacks(_getLastLocationTask);
            locationResult.gotLocation(location, "gps");
            if (!_shouldKeepUpdating) {
                lm.removeUpdates(this);
                lm.removeUpdates(locationListenerNetwork);
            }
        }

        @Override
        public void onProviderDisabled(final String provider) {
        }

        @Override
        public void onProviderEnabled(final String provider) {
        }

        @Override
        public void onStatusChanged(final String provider, final int status,
                final Bundle extras) {
        }
    };

    /**
     * Same as the GPS listener but tagged "network", and it removes only its own registration.
     */
    LocationListener locationListenerNetwork = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            _timeoutHandler.removeCallbacks(_getLastLocationTask);
            locationResult.gotLocation(location, "network");
            if (!_shouldKeepUpdating) {
                lm.removeUpdates(this);
            }
        }

        @Override
        public void onProviderDisabled(final String provider) {
        }

        @Override
        public void onProviderEnabled(final String provider) {
        }

        @Override
        public void onStatusChanged(final String provider, final int status,
                final Bundle extras) {
        }
    };

    /**
     * Fallback run by the timeout handler: queries the cached fix of each enabled provider and
     * reports one result.
     */
    class GetLastLocation implements Runnable {
        @Override
        public void run() {
            final Location net_loc;
            final Location gps_loc;
            if (gps_enabled) {
                gps_loc = lm
                        .getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } else {
                gps_loc = null;
            }

            if (network_enabled) {
                net_loc = lm
                        .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            } else {
                net_loc = null;
            }

            // if there are both values use the latest one
            if (gps_loc != null && net_loc != null) {
                // Strict comparison: GPS at time 1000 and network at 2000 reports network, and
                // equal times also report network.
                if (gps_loc.getTime() > net_loc.getTime())
                    locationResult.gotLocation(gps_loc, "gps");
                else
                    locationResult.gotLocation(net_loc, "network");
                return;
            }
            if (gps_loc != null) {
                locationResult.gotLocation(gps_loc, "gps");
                return;
            }
            if (net_loc != null) {
                locationResult.gotLocation(net_loc, "network");
                return;
            }

            // Reached only when neither enabled provider has a cached fix.
            locationResult.couldntFindLocation();
        }
    }

    private GetLastLocation _getLastLocationTask;

    /**
     * Callback filled in by the caller; gotLocation may be called repeatedly while updates keep
     * running.
     */
    public static interface LocationResult {
        void gotLocation(Location location, String provider);

        void couldntFindLocation();

    }

    /**
     * Takes effect only for listeners registered by a later getLocation call.
     */
    void setMinLocationUpdateDelay(int millis) {
        _minLocationUpdateDelay = millis;
    }

    void setMinLocationUpdateDistance(int meters) {
        _minLocationUpdateDistance = meters;
    }

    int getMinLocationUpdateDelay() {
        return _minLocationUpdateDelay;
    }

    int getMinLocationUpdateDistance() {
        return _minLocationUpdateDistance;
    }

}
