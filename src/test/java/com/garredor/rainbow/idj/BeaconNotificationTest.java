/*
 * Tests, under Robolectric, how the app reacts to beacons, with no real radio. Each test starts a
 * back office whose settings hold a list of beacons, sets the Bluetooth adapter's state and the LE
 * feature, then launches the main activity. The helpers act as the beacon library would: they call
 * the monitor or range notifiers registered on the BeaconManager singleton, but only for the
 * region whose unique id matches the beacon's id. The main looper is idled after each call so the
 * UI work it posts runs before the assertions. The back office is stopped after each test.
 */
package com.garredor.rainbow.idj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.garredor.rainbow.idj.gui.RainbowActivity;
import com.garredor.rainbow.idj.model.BeaconWrapper;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import backoffice.BackOffice;

/** Beacons: the main screen's status, the notifications of entered beacons and the Bluetooth warning. */
@RunWith(RobolectricTestRunner.class)
public class BeaconNotificationTest {

    /**
     * Set by startMainScreen and stopped by stopBackOffice after each test.
     */
    private BackOffice backOffice;

    @After
    public void stopBackOffice() throws Exception {
        // Runs after every test, including one whose assertions failed.
        BackOfficeSupport.stop(backOffice);
    }

    /** The main screen on a device with Bluetooth LE, switched on or off, with count beacons in the settings (kept: no live copy). */
    private ActivityController<RainbowActivity> startMainScreen(boolean bluetoothOn, int count) throws Exception {
        // One entry per beacon, ids 1 to count; the id is appended to a shared uuid prefix, so ids
        // 1 to 4 give four distinct uuids, while every title is the same.
        JSONArray beacons = new JSONArray();
        for (int id = 1; id <= count; id++) {
            beacons.put(new JSONObject().put("id", id).put("uuid", "2f234454-cf6d-4a0f-adf2-f4911ba9ffa" + id).put("title", "Accueil du salon")
                    .put("element_id", "201").put("internal-link", "http://internal-links.example/internalLink.php?elementId=201&elementType=0"));
        }
        // The app reads its beacon list from these settings, so the count above decides how many
        // regions it monitors.
        backOffice = BackOfficeSupport.start(0, null, new JSONObject().put("BeaconList", beacons).put("SettingsURL", ""));
        // Set before the activity is built, so its startup check sees this state.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        // Declares Bluetooth LE, so the device counts as able to scan beacons.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // setup() takes the activity through create, start and resume; the idle then runs whatever
        // those steps posted.
        ActivityController<RainbowActivity> controller = Robolectric.buildActivity(RainbowActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** What the beacon library does when the phone enters or leaves a monitored region: tells its monitor notifiers. */
    private static void beaconSeen(int id, boolean entered) {
        // The same singleton the app registered its regions and notifiers on.
        BeaconManager library = BeaconManager.getInstanceForApplication(RuntimeEnvironment.getApplication());
        for (Region region : library.getMonitoredRegions()) {
            // Region ids are the beacon ids as strings, for example beacon 3 matches region "3";
            // every other region is skipped.
            if (!region.getUniqueId().equals(String.valueOf(id))) continue;
            for (MonitorNotifier notifier : library.getMonitoringNotifiers()) {
                if (entered) notifier.didEnterRegion(region); else notifier.didExitRegion(region);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the beacon library does when it has measured a beacon's distance: tells its range notifiers. */
    private static void beaconRanged(int id, final double distance) {
        BeaconManager library = BeaconManager.getInstanceForApplication(RuntimeEnvironment.getApplication());
        // An instance initializer sets the protected distance field directly, so the ranged
        // distance is exactly the one given; distance is final so the initializer can capture it.
        Beacon physical = new Beacon() {{ mDistance = distance; }};
        for (Region region : library.getRangedRegions()) {
            if (!region.getUniqueId().equals(String.valueOf(id))) continue;
            // Only regions the app is ranging receive the beacon, wrapped in a one-element
            // collection, as each range notifier expects a collection.
            for (RangeNotifier notifier : library.getRangingNotifiers()) notifier.didRangeBeaconsInRegion(Collections.singleton(physical), region);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Notifications currently posted, read from the shadow notification manager.
     */
    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void mainScreenShowsTheCountOfTheClosestBeacons() throws Exception {
        // Bluetooth on and four beacons in the settings.
        RainbowActivity activity = startMainScreen(true, 4).get();
        View icon = activity.findViewById(R.id.bluetooth_status_icon);
        TextView count = activity.findViewById(R.id.bluetooth_status_text);
        // With no beacon near, the status icon shows and the count is hidden.
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertEquals(View.GONE, count.getVisibility());

        beaconSeen(1, true);
        assertEquals(View.GONE, icon.getVisibility());
        assertEquals("1", count.getText().toString());
        // After beacons 2 to 4 enter as well, four beacons are near, yet the count reads 3.
        for (int id = 2; id <= 4; id++) beaconSeen(id, true);
        assertEquals("3", count.getText().toString());
        BeaconManager library = BeaconManager.getInstanceForApplication(activity);
        assertEquals(4, library.getRangedRegions().size()); // over three: their distances are measured
        // Beacon 4 is nearest at 1.5, then 3 at 2.1 and 2 at 2.2; beacon 1, at 2.4, is farthest
        // and falls out of the closest three.
        double[] distances = {2.4, 2.2, 2.1, 1.5};
        for (int id = 1; id <= 4; id++) beaconRanged(id, distances[id - 1]);
        List<Integer> closest = new ArrayList<>();
        for (BeaconWrapper beacon : BeaconScannerManager.GetInstance(activity).getClosestBeaconList()) closest.add(beacon.getId());
        assertEquals(Arrays.asList(4, 3, 2), closest);
        // Leaving every beacon stops ranging and returns the status to its empty state.
        for (int id = 1; id <= 4; id++) beaconSeen(id, false);
        assertEquals(0, library.getRangedRegions().size());
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertEquals(View.GONE, count.getVisibility());
        assertEquals(0, notifications().size()); // none while the main screen is shown
    }

    @Test
    public void beaconEnteredAwayFromTheMainScreenIsNotifiedUntilLeft() throws Exception {
        // Pausing leaves the main screen out of the foreground, which is when notifications are
        // posted.
        startMainScreen(true, 1).pause();

        beaconSeen(1, true);
        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        // The title comes from a string resource, and the text is the beacon's title from the
        // settings.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.beacon_notification_new_title), shadowOf(notification).getContentTitle());
        assertEquals("Accueil du salon", shadowOf(notification).getContentText());
        assertEquals("Ecouter", notification.actions[0].title); // its page read aloud: ElementActivityTest

        // Leaving the beacon's region removes its notification.
        beaconSeen(1, false);
        assertEquals(0, notifications().size());
    }

    @Test
    public void bluetoothOffIsToldOnceAndTheBeaconsLeftAside() throws Exception {
        // Bluetooth off, one beacon.
        ActivityController<RainbowActivity> first = startMainScreen(false, 1);
        // The warning is a dialog fragment found by its tag.
        DialogFragment dialog = (DialogFragment) first.get().getSupportFragmentManager().findFragmentByTag("errorDialog");
        assertTrue(dialog.getDialog().isShowing());
        // Unlike the Bluetooth-on case, where the icon shows, both status views are hidden.
        assertEquals(View.GONE, first.get().findViewById(R.id.bluetooth_status_icon).getVisibility());
        assertEquals(View.GONE, first.get().findViewById(R.id.bluetooth_status_text).getVisibility());
        // The first activity is destroyed before the second one starts.
        first.pause().stop().destroy();

        // Bluetooth is still off in this test, yet a second launch shows no dialog: the warning is
        // given only once.
        RainbowActivity second = Robolectric.buildActivity(RainbowActivity.class).setup().get();
        assertNull(second.getSupportFragmentManager().findFragmentByTag("errorDialog"));
    }
}
