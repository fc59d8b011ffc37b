package com.garredor.rainbow.api.settings_management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.TextView;

import com.garredor.rainbow.api.types.MainMenuStyle;
import com.garredor.rainbow.idj.BackOfficeSupport;
import com.garredor.rainbow.idj.R;
import com.garredor.rainbow.idj.gui.RainbowActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Scanner;

import backoffice.BackOffice;

@RunWith(RobolectricTestRunner.class)
public class SettingsManagerTest {


    @Test
    public void accentedTitleAcrossTheFirstReadBlockShowsIntactOnTheMainMenu() throws Exception {
        JSONObject bundled = new JSONArray(new Scanner(getClass().getClassLoader().getResourceAsStream(SettingsManager.APPSETTINGS_DEFAULT_FILE), "UTF-8")
                .useDelimiter("\\A").next()).getJSONObject(0);
        bundled.getJSONArray("ModuleList").getJSONObject(0).put("title", "Événements");
        // The module list first, so that its first title falls within the first block once padded
        JSONObject settings = new JSONObject().put("ModuleList", bundled.remove("ModuleList"));
        for (Iterator<String> keys = bundled.keys(); keys.hasNext(); ) {
            String key = keys.next();
            settings.put(key, bundled.get(key));
        }
        String object = settings.toString();
        int bytesBeforeTitle = object.substring(1, object.indexOf("Événements")).getBytes(StandardCharsets.UTF_8).length;
        String head = "[{\"Pad\":\"";
        StringBuilder pad = new StringBuilder();
        // the two bytes of "É" are bytes 1024 and 1025 of the file
        while (head.length() + pad.length() + 2 + bytesBeforeTitle < 1023) pad.append('a');
        assertEquals(1023, head.length() + pad.length() + 2 + bytesBeforeTitle);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "accented-settings.json");
        Files.write(file.toPath(), (head + pad + "\"," + object.substring(1) + "]").getBytes(StandardCharsets.UTF_8));

        SettingsManager.GetInstance().loadSettingsFromFile(file);
        RainbowActivity activity = Robolectric.buildActivity(RainbowActivity.class).setup().get();

        GridView menu = (GridView) activity.findViewById(R.id.icon_grid_menu_grid);
        assertTrue(file.length() > 1024);
        assertEquals("Événements", ((TextView) menu.getChildAt(0).findViewById(R.id.icon_grid_menu_cell_title)).getText().toString());
    }

    @Test
    public void missingColoursAndAnUnknownMenuStyleGiveTheDefaults() throws Exception {
        AppSettings settings = new AppSettings(new JSONObject().put("Options", new JSONObject().put("MainMenuStyle", MainMenuStyle.Unknown.getTypeIndex())));
        assertEquals(0, settings.getBackgroundColor());
        assertEquals("rgb(0,0,0)", settings.getElementHTMLColor());
        assertEquals(MainMenuStyle.Unknown, settings.getMainMenuStyle());
        assertEquals(MainMenuStyle.Circular, new AppSettings(new JSONObject().put("Options", new JSONObject().put("MainMenuStyle", "1"))).getMainMenuStyle());
    }

    @Test
    public void downloadedPageThatIsNoSettingsListLeavesTheCachedSettings() throws Exception {
        // The settings URL answers a web page
        BackOffice backOffice = BackOfficeSupport.start(0, null, new JSONObject().put("SettingsURL", "/credits.html"));
        try {
            SettingsManager.GetInstance().updateAppSettingsFile();
        } finally {
            BackOfficeSupport.stop(backOffice);
        }
        assertTrue(new File(RuntimeEnvironment.getApplication().getCacheDir(), "downloaded_appsettings.json").length() > 0);
        File cache = new File(RuntimeEnvironment.getApplication().getCacheDir(), "appsettings.json");
        assertTrue(new JSONArray(new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8)).length() > 0);
    }
}
