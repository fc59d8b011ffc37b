/*
 * Checks that the app downloads the file at the main settings' self-update path each time it comes
 * to the foreground. It does this by putting a RestApi behind ApiProtocol that only records the
 * URL path of each file download. It then loads a settings file written to the cache directory and
 * starts, stops and starts again a plain Activity. The settings must be loaded before the activity
 * is built, because the expected path is read from them.
 */
package com.garredor.rainbow.idj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.garredor.rainbow.api.retriever.ApiProtocol;
import com.garredor.rainbow.api.retriever.Callback;
import com.garredor.rainbow.api.retriever.NetworkRequest;
import com.garredor.rainbow.api.retriever.RestApi;
import com.garredor.rainbow.api.settings_management.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RainbowApplicationTest {

    @Test
    public void settingsFileIsDownloadedAgainEachTimeTheAppComesBackToTheForeground() throws Exception {
        // Filled only from downloadFileFor; the final assertion compares it with the update path
        // twice, so both the count and the order of downloads matter.
        final List<String> downloads = new ArrayList<>();
        // Only file downloads are recorded; string downloads and uploads return without calling
        // their callback, so nothing else can add to the list.
        ApiProtocol.GetInstance().setApi(new RestApi() {
            public String getBaseUrl() { return "http://127.0.0.1:1"; }
            public void downloadStringFor(NetworkRequest request, Callback<String> callback) { }
            public void uploadFileFor(NetworkRequest request, Callback<String> callback) { }
            public void downloadFileFor(NetworkRequest request, Callback<String> callback) { downloads.add(request.getUrlPath()); }
        });
        File settings = new File(RuntimeEnvironment.getApplication().getCacheDir(), "test_settings.json");
        // A JSON array holding one settings object with empty module, feed and beacon lists,
        // written as UTF-8 so loadSettingsFromFile can read it back from disk.
        Files.write(settings.toPath(), ("[{\"Token\":\"t\",\"BaseURL\":\"http://127.0.0.1:1/\",\"SettingsURL\":\"settings/t.json\","
                + "\"ModuleList\":[],\"FeedList\":[],\"BeaconList\":[]}]").getBytes(StandardCharsets.UTF_8));
        SettingsManager.GetInstance().loadSettingsFromFile(settings);
        String updateUrl = SettingsManager.GetInstance().getMainSettings().getSelfUpdateUrl();
        assertNotNull(updateUrl);

        // create().start() is the first move to the foreground and should record one download; the
        // stop and start below are the second, so the list must end with exactly two entries.
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).create().start();
        screen.stop();   // the app goes to the background: nothing is downloaded
        screen.start();  // and comes back

        // Arrays.asList compares element by element with the ArrayList, so a missing, extra or
        // different download fails the test.
        assertEquals(Arrays.asList(updateUrl, updateUrl), downloads);
    }
}
