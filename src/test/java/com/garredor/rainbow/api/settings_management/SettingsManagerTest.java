package com.garredor.rainbow.api.settings_management;

import static org.junit.Assert.assertEquals;

import com.garredor.rainbow.api.system_interfaces.SystemLink;
import com.garredor.rainbow.api.system_interfaces.SystemLinkProtocol;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SettingsManagerTest {

    @Test
    public void accentedTitleAcrossTheFirstReadBlockStaysIntact() throws Exception {
        final File cache = Files.createTempDirectory("settings").toFile();
        final Map<String, String> prefs = new HashMap<>();
        SystemLink.GetInstance().setSystemLink(new SystemLinkProtocol() {
            public boolean appWasJustUpdated() { return false; }
            public String getCacheFolder() { return cache.getPath(); }
            public String getPreferenceValue(String key) { return prefs.get(key); }
            public void savePreferenceValue(String key, String value) { prefs.put(key, value); }
        });
        StringBuilder json = new StringBuilder("[{\"Token\":\"t\",\"FeedList\":[],\"BeaconList\":[],\"Pad\":\"");
        String modules = "\",\"ModuleList\":[{\"moduleID\":1,\"title\":\"";
        // the two bytes of "É" are bytes 1024 and 1025 of the file
        while (json.length() + modules.length() < 1023) json.append('a');
        json.append(modules).append("Événements\"}]}]");
        File settings = new File(cache, "settings.json");
        Files.write(settings.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));

        SettingsManager.DestroyInstance();
        SettingsManager.GetInstance().loadSettingsFromFile(settings);

        assertEquals("Événements", SettingsManager.GetInstance().getMainSettings().getModuleAtIndex(0).getTitle());
    }
}
