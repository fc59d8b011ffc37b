package com.garredor.rainbow.idj;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Looper;

import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.api.user_management.UserManager;
import com.garredor.rainbow.idj.model.retriever.RB_DataManager;
import com.garredor.rainbow.idj.model.retriever.RainbowAPI;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import backoffice.BackOffice;

/**
 * Starts the back-office stand-in in-process on a free port and points the app at it; gives each test a first
 * start of the app.
 */
public final class BackOfficeSupport {

    private BackOfficeSupport() {}

    /** Loads the stand-in's settings (URLs naming its port) through the app's own settings path. */
    public static BackOffice start() throws Exception {
        return start(new File("stubs/backoffice/data"), null);
    }

    /** The same on another data folder (e.g. a copy that a test changes), keeping what the app sends in store (state.json). */
    public static BackOffice start(File data, File store) throws Exception {
        freshApp();
        BackOffice backOffice = new BackOffice(0, data, store).start();
        File settings = new File(RuntimeEnvironment.getApplication().getCacheDir(), "backoffice-settings.json");
        try (InputStream in = new URL(backOffice.getBaseUrl() + "/settings.json").openStream()) {
            Files.copy(in, settings.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        SettingsManager.GetInstance().loadSettingsFromFile(settings);
        RainbowAPI.API_BASE_URL = backOffice.getBaseUrl() + BackOffice.API_PATH;
        return backOffice;
    }

    /**
     * Stops the stand-in once the settings downloads the app started (on its serial AsyncTask executor) have
     * ended and been delivered, so that none reaches a later test.
     */
    public static void stop(BackOffice backOffice) throws Exception {
        final FutureTask<Void> downloadsDone = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(downloadsDone);
        waitUntil(downloadsDone::isDone);
        shadowOf(Looper.getMainLooper()).idle();
        backOffice.stop();
    }

    /**
     * A first start of the app: Robolectric keeps static fields from one test to the next, so the app's singletons
     * of an earlier test (settings, current user, data manager with its request queue and image loader) are
     * dropped; the package is signed as an installed app is.
     */
    public static void freshApp() throws Exception {
        SettingsManager.DestroyInstance();
        dropSingleton(UserManager.class, "s_instance");
        dropSingleton(RB_DataManager.class, "instance");
        signPackage();
    }

    /** The app's process ends: the next use of this singleton creates it anew (from the stored preferences). */
    public static void dropSingleton(Class<?> type, String field) throws Exception {
        Field instance = type.getDeclaredField(field);
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Signs the app's package as an installed app is (Robolectric leaves its signatures null), with a release key. */
    public static void signPackage() {
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        info.signatures = new Signature[] { new Signature("3082010a0282010100") };
    }

    /** Runs the main looper (where Volley delivers), its clock kept in step with real time, until done (30 s at most). */
    public static void waitUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for the back office");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }
}
