package com.garredor.rainbow.idj;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.util.Log;

import com.garredor.rainbow.idj.model.BeaconWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

/**
 * This class manages the background beacon scanning functionality
 */
@SuppressWarnings({"WeakerAccess", "UnusedParameters", "unused"})
public class BeaconScannerManager implements BeaconConsumer, MonitorNotifier, RangeNotifier {

    // Properties
    private static final int CLOSEST_BEACON_COUNT = 3;
    private static BeaconScannerManager s_instance;
    private BeaconManager _beaconManager;
    private ArrayList<BeaconWrapper> _searchBeaconList;
    private ArrayList<BeaconWrapper> _visibleBeaconList = new ArrayList<>(5);
    private ArrayList<BeaconWrapper> _closestBeaconList = new ArrayList<>(CLOSEST_BEACON_COUNT);
    private boolean _isServiceConnected = false;
    private boolean _isRanging;
    private Context _appContext;

    // Delegates
    private BeaconScannerManagerDelegate _delegate;
    private BeaconScannerNotificationsDelegate _notificationsDelegate;

    /**
     * Returns the singleton instance of the beacon scanner manager
     *
     * @param context the context used to create the instance if none exists yet
     *
     * @return the singleton beacon scanner manager instance
     */
    public static synchronized BeaconScannerManager GetInstance(Context context) {
        // With no instance yet and a null context, this returns null.
        if (s_instance == null && context != null) {
            s_instance = new BeaconScannerManager(context);
        }
        return s_instance;
    }

    /**
     * Creates the beacon scanner manager
     *
     * @param context our application's context
     */
    private BeaconScannerManager(@NonNull Context context) {
        _appContext = context;
    }

    /**
     * Checks the location permission and the bluetooth availability,
     * asking the delegate for them if needed
     */
    private void checkPermissions() {
        if (_delegate != null) {
            // Runtime location permission checks apply from Android 6.0 (API 23) on; earlier
            // versions grant it at install.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (_appContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    _delegate.requestBeaconScannerAuthorization(this);
                }
            }
            // getBeaconManager also creates and binds the manager here if none exists yet.
            if (!getBeaconManager().checkAvailability()) {
                _delegate.requestBluetoothActivation(this);
            }
        }
    }

    /**
     * Clears the active beacon list and stops the search for all beacons
     */
    @SuppressWarnings("unused")
    private void emptyBeaconList() {
        // Ranging and monitoring are stopped before the list is dropped, because both skip their
        // work when the search list is null.
        stopRangingBeacons();
        stopMonitoringBeacons();
        _searchBeaconList = null;
    }

    /**
     * Returns the corresponding BeaconWrapper for a given Region as reported by the Beacon API
     *
     * @param region the region as reported by the Beacon API
     *
     * @return the beacon wrapper for the region
     */
    private BeaconWrapper getBeaconForRegion(Region region) {
        BeaconWrapper beacon = null;

        if (_searchBeaconList != null) {
            int count = _searchBeaconList.size();
            for (int i = 0; beacon == null && i < count; i++) {
                BeaconWrapper b = _searchBeaconList.get(i);
                // A region matches a beacon when its unique id equals the beacon id as text,
                // ignoring case. With no match or no search list the result is null.
                if (("" + b.getId()).equalsIgnoreCase(region.getUniqueId())) {
                    beacon = b;
                }
            }
        }

        return beacon;
    }

    /**
     * Returns the BeaconManager instance and creates one if none is available
     *
     * @return a BeaconManager instance
     */
    private synchronized BeaconManager getBeaconManager() {
        if (_beaconManager == null) {
            Log.w("BEACON", "creatingBeaconManager");
            _beaconManager = BeaconManager.getInstanceForApplication(_appContext);

            // Register the beacon layout to detect
            _beaconManager.getBeaconParsers().add(new BeaconParser().
                    setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));

            // Binding connects asynchronously. Monitoring only begins in onBeaconServiceConnect,
            // which sets _isServiceConnected. The parser is added once, because this block runs
            // only while no manager exists.
            _beaconManager.bind(this);
        }
        return _beaconManager;
    }

    /**
     * Method responsible for adding a single beacon to monitoring
     *
     * @param beacon the beacon of interest
     */
    private void startMonitoringBeacon(BeaconWrapper beacon) {
        if (_isServiceConnected) {
            BeaconManager bm = getBeaconManager();
            try {
                // Stopping before starting means monitoring for the region is restarted each time
                // this runs, including for regions already monitored.
                bm.stopMonitoringBeaconsInRegion(beacon.get_region());
                bm.startMonitoringBeaconsInRegion(beacon.get_region());
            } catch (Exception ex) {
                Log.e("Beacon", ex.getLocalizedMessage());
                ex.printStackTrace();
            }
        }
    }

    /**
     * This method is called whenever the list of _visibleBeacons changes
     */
    private void visibleBeaconListChanged() {

        // First, get a copy of the visible beacon list
        _closestBeaconList = new ArrayList<>(_visibleBeaconList);

        // Then sort the list by distance
        Collections.sort(_closestBeaconList, new Comparator<BeaconWrapper>() {
            public int compare(BeaconWrapper beacon1, BeaconWrapper beacon2) {
                Beacon physicalBeacon1 = beacon1.getPhysicalBeacon();
                Beacon physicalBeacon2 = beacon2.getPhysicalBeacon();
                // Beacons without a physical reading sort after those with one; the others sort by
                // distance, the closest first.
                return physicalBeacon1 == null ? 1 : (
                       physicalBeacon2 == null ? -1 : Double.compare(physicalBeacon1.getDistance(), physicalBeacon2.getDistance()));
            }
        });

        // With three or fewer visible beacons every one is already in the closest list, so
        // distances do not change the result and ranging is stopped.
        if (_closestBeaconList.size() > CLOSEST_BEACON_COUNT) {

            // Only start ranging if there are more than three beacons
            startRangingBeacons();

            // Finally, pick only the closest three beacons
            _closestBeaconList = new ArrayList<>(_closestBeaconList.subList(0, CLOSEST_BEACON_COUNT));
        }
        else { // Otherwise, stop checking distance on all beacons
            stopRangingBeacons();
        }

        if (_delegate != null) {
            // Tell the Delegate about the new list
            _delegate.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (_delegate != null) {
                        _delegate.beaconListUpdated(BeaconScannerManager.this, _visibleBeaconList);
                    }
                }
            });
        }
    }

    /**
     * PUBLIC METHODS
     */

    /**
     * Adds a beacon that has just been created to search and beacon ranges, if it is currently monitoring
     *
     * @param beacon the new beacon to add to the list
     */
    public void addNewBeaconToSearch(BeaconWrapper beacon) {
        getBeaconManager();       // Unless we do this, we won't have the reference
        _searchBeaconList.add(beacon);
        startMonitoringBeacon(beacon);
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection serviceConnection, int flags) {
        return _appContext.bindService(intent, serviceConnection, flags);
    }

    /**
     * Required by the MonitorNotifier interface
     */
    @Override
    public void didDetermineStateForRegion(int state, final Region region) {
        Log.w("BEACON", "didDetermineStateForRegion : " + region.toString());
    }

    /**
     * Required by the MonitorNotifier interface
     */
    @Override
    public void didEnterRegion(Region region) {
        Log.w("BEACON", "didEnterRegion : " + region.toString());

        final BeaconWrapper beacon = getBeaconForRegion(region);
        _visibleBeaconList.add(beacon);

        // Enter notifications go to the notifications delegate only when no scanner delegate is
        // set.
        if (_delegate != null) {

            _delegate.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (_delegate != null) {
                        _delegate.enteredBeaconZone(BeaconScannerManager.this, beacon);
                    }
                }
            });
        }
        else if (_notificationsDelegate != null) {
            _notificationsDelegate.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    BeaconScannerManager.this._notificationsDelegate.shouldDisplayNotificationForEnteredBeacon(BeaconScannerManager.this, beacon);
                }
            });
        }

        visibleBeaconListChanged();
    }

    /**
     * Required by the MonitorNotifier interface
     */
    @Override
    public void didExitRegion(Region region) {
        Log.w("BEACON", "didExitRegion : " + region.toString());

        final BeaconWrapper beacon = getBeaconForRegion(region);
        // remove drops only the first matching entry from the visible list.
        _visibleBeaconList.remove(beacon);

        if (_delegate != null) {
            _delegate.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (_delegate != null) {
                        _delegate.exitedBeaconZone(BeaconScannerManager.this, beacon);
                    }
                }
            });
        }

        // Unlike didEnterRegion, the notifications delegate is told even when a scanner delegate
        // is set.
        if (_notificationsDelegate != null) {
            _notificationsDelegate.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    BeaconScannerManager.this._notificationsDelegate.shouldRemovedNotificationForExitedBeacon(BeaconScannerManager.this, beacon);
                }
            });
        }

        visibleBeaconListChanged();
    }

    /**
     * Required by the RangeNotifier interface
     */
    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> collection, Region region) {
        BeaconWrapper beacon = getBeaconForRegion(region);
        if (beacon != null) {
            if (!collection.isEmpty()) {
                // Only the first ranged beacon in the region is kept. An empty result keeps the
                // previous reading, so sorting uses the last known distance.
                beacon.setPhysicalBeacon(collection.iterator().next());
            } // Otherwise leave the physical beacon untouched
        }

        this.visibleBeaconListChanged();
    }

    @Override
    public Context getApplicationContext() {
        return _appContext;
    }

    /**
     * @return the number of beacons that are within range of the scanner
     */
    public int getClosestBeaconCount() {
        // At most three, the size limit of the closest list.
        return _closestBeaconList.size();
    }

    /**
     * @return the list of beacons that are within range of the scanner
     */
    public ArrayList<BeaconWrapper> getClosestBeaconList() {
        return _closestBeaconList;
    }

    /**
     * @return the list of beacons that are visible to the scanner
     */
    @SuppressWarnings("unused")
    public ArrayList<BeaconWrapper> getVisibleBeaconList() {
        return _visibleBeaconList;
    }

    /**
     * @return true if there are beacons that are visible to the scanner
     */
    public boolean hasVisibleBeacons() {
        return !_visibleBeaconList.isEmpty();
    }

    /**
     * @param beacon a beacon instance
     *
     * @return true if the beacon is within the closest beacon range
     */
    public boolean isBeaconCloseEnough(BeaconWrapper beacon) {
        return _closestBeaconList.contains(beacon);
    }

    /**
     * @return true if there currently is any beacon scanning process happening
     */
    public boolean isScanning() {
        // Reflects only the service connection, not whether any region is being monitored.
        return _isServiceConnected;
    }

    @Override
    public void onBeaconServiceConnect() {
        BeaconManager beaconManager = getBeaconManager();
        // Regions left monitored from an earlier connection are stopped first, so only the current
        // search list is monitored after reconnecting.
        for (Region region : getBeaconManager().getMonitoredRegions()) {
            try {
                beaconManager.stopRangingBeaconsInRegion(region);
                beaconManager.stopMonitoringBeaconsInRegion(region);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        beaconManager.setMonitorNotifier(this);
        beaconManager.setRangeNotifier(this);

        // Set before startMonitoringBeacons, which does nothing while this flag is false.
        _isServiceConnected = true;

        startMonitoringBeacons();
    }

    /**
     * Removes a beacon from the search lists, if it is currently monitoring
     *
     * @param beacon the wrapper that used to be searched for
     */
    public void removeBeaconFromSearch(BeaconWrapper beacon) {
        // The wrapper leaves the search list before its region is stopped; when the service is not
        // connected, only the list changes.
        _searchBeaconList.remove(beacon);
        if (_isServiceConnected) {
            try {
                getBeaconManager().stopRangingBeaconsInRegion(beacon.get_region());
                getBeaconManager().stopMonitoringBeaconsInRegion(beacon.get_region());
            } catch (Exception ex) {
                Log.e("Beacon", ex.getLocalizedMessage());
                ex.printStackTrace();
            }
        }
    }

    /**
     * This function takes the current beacon list and merges it with the new one that was just set
     *
     * @param beaconList the new, updated beacon list
     */
    public void setBeaconList(ArrayList<BeaconWrapper> beaconList) {
        // No list is an empty one: every beacon searched so far is removed
        if (beaconList == null) {
            beaconList = new ArrayList<>();
        }
        if (_searchBeaconList != null && _searchBeaconList.size() > 0) {
            Log.w("BEACON", "syncing new beacon list with " + beaconList.size() + " beacons with previous one");

            // Remove all previous beacons that are not included in the new beacon list
            int i = 0;
            // Stale beacons are removed before new ones are added, so the contains check below
            // sees the trimmed list.
            while (i < _searchBeaconList.size()) {
                BeaconWrapper wrapper = _searchBeaconList.get(i);
                // i advances only past kept beacons; the loop ends once every remaining entry is
                // in beaconList.
                if (beaconList.contains(wrapper)) {
                    i++;
                    continue;
                }
                // The removal shifts the next beacon to the current index
                removeBeaconFromSearch(wrapper);
            }

            // Go through the new beacon list and add any new beacons that were not present in the search beacon list
            for (BeaconWrapper wrapper : beaconList) {
                if (!_searchBeaconList.contains(wrapper)) {
                    addNewBeaconToSearch(wrapper);
                }
            }
        }
        else {
            if (beaconList != null && beaconList.size() > 0) {
                // The list is created before adding, because addNewBeaconToSearch appends to it
                // directly.
                _searchBeaconList = new ArrayList<>(beaconList.size());
                Log.w("BEACON", "receiving search beacon list with " + beaconList.size() + " beacons");
                for (BeaconWrapper w : beaconList) {
                    addNewBeaconToSearch(w);
                }
            }
            else {
                // A null or empty new list, with no previous list, just stops scanning and leaves
                // _searchBeaconList as it was.
                stopRangingBeacons();
                stopMonitoringBeacons();
            }
        }
    }

    /**
     * Sets the delegate and tells it about the current visible beacon list
     *
     * @param delegate the delegate for the beacon scanner events
     */
    public void setDelegate(BeaconScannerManagerDelegate delegate) {
        _delegate = delegate;

        if (_delegate != null) {
            // This first update is delivered directly on the caller's thread, not posted to the
            // delegate's handler.
            _delegate.beaconListUpdated(this, _visibleBeaconList);
        }
    }

    /**
     * @param delegate the delegate for the BeaconNotifications
     */
    public void setNotificationsDelegate(BeaconScannerNotificationsDelegate delegate) {
        _notificationsDelegate = delegate;
    }

    /**
     * This, obviously starts the beacon service
     */
    public void startMonitoringBeacons() {
        if (_searchBeaconList != null && !_searchBeaconList.isEmpty()) {
            // Make sure there's a scanner
            getBeaconManager();
            // Before the connection is made, this only creates and binds the manager;
            // onBeaconServiceConnect calls this method again once connected.
            if (_isServiceConnected) {
                // Only start monitoring if the service is already connected.
                for (BeaconWrapper b : _searchBeaconList) {
                    startMonitoringBeacon(b);
                }

                if (_delegate != null) {
                    _delegate.startedBeaconScanning(this);
                }
            }
        }
    }

    /**
     * This, obviously starts the (distance check) beacon ranging service
     */
    public void startRangingBeacons() {
        if (!_isRanging && _isServiceConnected && _searchBeaconList != null) {
            BeaconManager bm = getBeaconManager();
            try {
                for (BeaconWrapper w : _searchBeaconList) {
                    bm.startRangingBeaconsInRegion(w.get_region());
                }
            } catch (Exception ex) {
                Log.e("BEACON", ex.getLocalizedMessage());
                ex.printStackTrace();
            }
        }
        _isRanging = true;
    }

    /**
     * This, obviously stops the beacon service
     */
    public void stopMonitoringBeacons() {
        Log.w("BEACON", "stopMonitoringBeacons");

        if (_isServiceConnected && _searchBeaconList != null) {
            BeaconManager bm = getBeaconManager();
            try {
                for (BeaconWrapper b : _searchBeaconList) {
                    bm.stopMonitoringBeaconsInRegion(b.get_region());
                }
            } catch (Exception ex) {
                Log.e("BEACON", ex.getLocalizedMessage());
                ex.printStackTrace();
            }
            // Clearing the list and then calling visibleBeaconListChanged stops ranging (0 is not
            // above three) and publishes an empty list to the delegate.
            _visibleBeaconList.clear();

            if (_delegate != null) {
                _delegate.stoppedBeaconScanning(this);
            }

            this.visibleBeaconListChanged();
        }
    }

    /**
     * This, obviously stops the (distance check) beacon ranging service
     */
    public void stopRangingBeacons() {
        if (_isRanging && _isServiceConnected && _searchBeaconList != null) {
            BeaconManager manager = getBeaconManager();
            try {
                for (BeaconWrapper wrapper : _searchBeaconList) {
                    manager.stopRangingBeaconsInRegion(wrapper.get_region());
                }
            } catch (Exception ex) {
                Log.e("BEACON", ex.getLocalizedMessage());
                ex.printStackTrace();
            }
        }
        // Cleared even when nothing was stopped, so the next startRangingBeacons call tries again.
        _isRanging = false;
    }

    @Override
    public void unbindService(ServiceConnection serviceConnection) {
        _appContext.unbindService(serviceConnection);
    }

    // Protocols

    public interface HandlerProvider {
        Handler getHandler();
    }

    public interface BeaconScannerManagerDelegate extends HandlerProvider {

        void beaconListUpdated(BeaconScannerManager manager, ArrayList<BeaconWrapper> beaconList);

        void startedBeaconScanning(BeaconScannerManager manager);

        void stoppedBeaconScanning(BeaconScannerManager manager);

        void enteredBeaconZone(BeaconScannerManager manager, BeaconWrapper beacon);

        void exitedBeaconZone(BeaconScannerManager manager, BeaconWrapper beacon);

        void requestBeaconScannerAuthorization(BeaconScannerManager manager);

        void requestBluetoothActivation(BeaconScannerManager manager);
    }

    public interface BeaconScannerNotificationsDelegate extends HandlerProvider {
        void shouldDisplayNotificationForEnteredBeacon(BeaconScannerManager manager, BeaconWrapper beacon);

        void shouldRemovedNotificationForExitedBeacon(BeaconScannerManager manager, BeaconWrapper beacon);
    }
}
