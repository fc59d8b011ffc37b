package com.garredor.rainbow.idj;

import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.idj.model.StatsManager.StatsManager;

import org.altbeacon.beacon.BeaconManager;

import java.lang.reflect.Field;

/**
 * RainbowApplication as Android starts it, in a new process. Robolectric keeps static fields from one test
 * to the next, so the singletons holding an earlier test's context, settings, stats ids or beacons are
 * dropped before the app's own onCreate.
 */
public class NewProcessApplication extends RainbowApplication {

    @Override
    public void onCreate() {
        SettingsManager.DestroyInstance();
        drop(StatsManager.class, "m_statManager");
        drop(BeaconScannerManager.class, "s_instance");
        drop(BeaconManager.class, "sInstance");
        super.onCreate();
    }

    /** Drops a singleton, as a new process starts without it. */
    public static void drop(Class<?> type, String field) {
        try {
            Field singleton = type.getDeclaredField(field);
            singleton.setAccessible(true);
            singleton.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
