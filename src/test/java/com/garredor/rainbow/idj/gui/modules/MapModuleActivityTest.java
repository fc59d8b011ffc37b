/*
 * Checks that MapModuleActivity puts one marker on the map for each location of a map module and
 * shows a bubble for a tapped marker. It also checks that the marker count holds across pause and
 * resume, and that whole-number coordinates work. Each test builds the module as a map of fields,
 * wraps it in RB_MapElement and starts the screen with it. The main looper is then advanced by 1.5
 * s, so the map's delayed first display has run.
 */
package com.garredor.rainbow.idj.gui.modules;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.garredor.rainbow.idj.R;
import com.garredor.rainbow.idj.gui.AbstractRemoteActivity;
import com.garredor.rainbow.idj.model.ElementBased.RB_MapElement;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapModuleActivityTest {

    /**
     * Latitude and longitude are taken as Object, so a test can pass Doubles or Integers.
     */
    private static HashMap<String, Object> location(String name, Object latitude, Object longitude) {
        HashMap<String, Object> location = new HashMap<>();
        location.put("name", name);
        location.put("latitude", latitude);
        location.put("longitude", longitude);
        return location;
    }

    /** The map module "Plan" with these locations, shown. */
    private static ActivityController<MapModuleActivity> showMap(Object... locations) {
        HashMap<String, Object> module = new HashMap<>();
        module.put("id", 3);
        module.put("title", "Plan");
        module.put("description", "");
        // Copies the varargs into an ArrayList, as the module's location list.
        module.put("location", new ArrayList<Object>(Arrays.asList(locations)));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapModuleActivity.class)
                .putExtra(AbstractRemoteActivity.kAVAILABLE_OBJECT, new RB_MapElement(module));
        ActivityController<MapModuleActivity> controller = Robolectric.buildActivity(MapModuleActivity.class, intent).setup();
        // idleFor moves the looper's clock 1500 ms forward and runs the tasks that fall due, which
        // a plain idle() would leave pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        return controller;
    }

    @Test
    public void moduleLocationsBecomeMarkersAndATappedOneShowsItsBubble() throws Exception {
        ActivityController<MapModuleActivity> controller = showMap(location("Musée", 48.8606, 2.3376), location("Gare", 48.8443, 2.3744));
        MapModuleActivity activity = controller.get();
        GoogleMap map = ((MapView) activity.findViewById(R.id.access_mapView)).getMap();
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) titles.add(marker.getTitle());
        // Markers come out in the order of the module's locations.
        assertEquals(Arrays.asList("Musée", "Gare"), titles);

        // The second marker is the Gare location.
        map.tapMarker(map.getMarkers().get(1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.map_bubble_area).getVisibility());
        assertEquals("Gare", ((TextView) activity.findViewById(R.id.map_bubble_title)).getText().toString());

        // Back from another screen: each place still has one marker.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // Two markers, not four, so resuming does not add the places again.
        assertEquals(2, map.getMarkers().size());
    }

    @Test
    public void locationWithWholeNumberCoordinatesIsPlacedAtThem() throws Exception {
        // 45 and 5 are boxed as Integers, and the marker still lands at 45.0, 5.0.
        MapModuleActivity activity = showMap(location("Borne", 45, 5)).get();
        GoogleMap map = ((MapView) activity.findViewById(R.id.access_mapView)).getMap();
        assertEquals(new LatLng(45.0, 5.0), map.getMarkers().get(0).getPosition());
    }
}
