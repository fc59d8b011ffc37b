package com.garredor.rainbow.idj;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;

import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.api.user_management.UserManager;
import com.garredor.rainbow.idj.model.StatsManager.StatsManager;
import com.garredor.rainbow.idj.model.retriever.RB_DataManager;

import org.altbeacon.beacon.BeaconManager;

import java.lang.reflect.Field;

/**
 * RainbowApplication as Android starts it, installed and in a new process (the tests' application,
 * robolectric.properties). Robolectric keeps static fields from one test to the next, so the singletons holding
 * an earlier test's context, settings, user, data manager, stats ids or beacons are dropped before the app's own
 * onCreate; and the package is signed, as an installed app's is (Robolectric leaves its signatures null).
 */
public class NewProcessApplication extends RainbowApplication {

    @Override
    public void onCreate() {
        SettingsManager.DestroyInstance();
        drop(UserManager.class, "s_instance");
        drop(RB_DataManager.class, "instance");
        drop(StatsManager.class, "m_statManager");
        drop(BeaconScannerManager.class, "s_instance");
        drop(BeaconManager.class, "sInstance");
        signPackage(this);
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

    /** Signs the app's package with a release key. */
    public static void signPackage(android.content.Context context) {
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[] { new Signature("3082010a0282010100") };
    }
}
