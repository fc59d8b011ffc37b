package com.garredor.rainbow.idj;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.idj.model.retriever.RainbowAPI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Scanner;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import backoffice.BackOffice;

/** Starts the back-office stand-in in-process on a free port and points the app at it. */
public final class BackOfficeSupport {

    private BackOfficeSupport() {}

    /** Loads the stand-in's settings (URLs naming its port) through the app's own settings path. */
    public static BackOffice start() throws Exception {
        return start(new File("stubs/backoffice/data"), null);
    }

    /** The same on another data folder (e.g. a copy that a test changes), keeping what the app sends in store (state.json). */
    public static BackOffice start(File data, File store) throws Exception {
        return start(0, data, store, new JSONObject());
    }

    /** On a port (0: a free one), keeping what the app sends in store (or not: null), the main settings' keys replaced by those of changes. */
    public static BackOffice start(int port, File store, JSONObject changes) throws Exception {
        return start(port, new File("stubs/backoffice/data"), store, changes);
    }

    private static BackOffice start(int port, File data, File store, JSONObject changes) throws Exception {
        BackOffice backOffice = new BackOffice(port, data, store).start();
        loadSettings(backOffice, changes);
        RainbowAPI.API_BASE_URL = backOffice.getBaseUrl() + BackOffice.API_PATH;
        return backOffice;
    }

    /** Loads the stand-in's settings, the main settings' keys replaced by those of changes. */
    public static void loadSettings(BackOffice backOffice, JSONObject changes) throws Exception {
        File settings = new File(RuntimeEnvironment.getApplication().getCacheDir(), "backoffice-settings.json");
        try (InputStream in = new URL(backOffice.getBaseUrl() + "/settings.json").openStream()) {
            JSONArray list = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            for (Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
                String key = keys.next();
                list.getJSONObject(0).put(key, changes.get(key));
            }
            Files.write(settings.toPath(), list.toString().getBytes(StandardCharsets.UTF_8));
        }
        SettingsManager.GetInstance().loadSettingsFromFile(settings);
    }

    /** The records of one kind (users, pushs, requests, stats...) that the stand-in started with this store holds. */
    public static JSONObject stored(File store, String kind) throws Exception {
        File state = new File(store, "state.json");
        for (int tries = 0; state.isFile(); tries++) {
            try {
                JSONObject records = new JSONObject(new String(Files.readAllBytes(state.toPath()), StandardCharsets.UTF_8)).optJSONObject(kind);
                return records == null ? new JSONObject() : records;
            } catch (JSONException e) { // read while the stand-in was writing it
                if (tries == 100) throw e;
                Thread.sleep(10);
            }
        }
        return new JSONObject();
    }

    /**
     * Stops the stand-in once the settings downloads the app started (on its serial AsyncTask executor) have
     * ended and been delivered, so that none reaches a later test.
     */
    public static void stop(BackOffice backOffice) throws Exception {
        waitForSettingsDownloads();
        backOffice.stop();
    }

    /** Waits until the settings downloads the app started (on its serial AsyncTask executor) have ended and been delivered. */
    public static void waitForSettingsDownloads() throws Exception {
        final FutureTask<Void> downloadsDone = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(downloadsDone);
        waitUntil(downloadsDone::isDone);
        shadowOf(Looper.getMainLooper()).idle();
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
