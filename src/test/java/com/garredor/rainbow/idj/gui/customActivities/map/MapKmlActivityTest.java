/*
 * Checks how MapKmlActivity turns KML into markers, polylines and polygons styled from Style and
 * StyleMap. It also covers tapping a polygon to select it, the map surviving recreation, KML
 * defaults for missing values, and replacement of the file by a new element's file. Each element
 * is built by writing its file straight into the element's cache folder, so the screen reads it
 * without a download. AsyncTasks run inline and the main looper is idled, so parsing and drawing
 * finish before the assertions. A last test checks that a failed icon download is reported on
 * every request.
 */
package com.garredor.rainbow.idj.gui.customActivities.map;

import static com.garredor.rainbow.idj.BackOfficeSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.TextView;

import com.garredor.rainbow.idj.BackOfficeSupport;
import com.garredor.rainbow.idj.R;
import com.garredor.rainbow.idj.gui.AbstractRemoteActivity;
import com.garredor.rainbow.idj.imageManagement.ImageHandlerDelegate;
import com.garredor.rainbow.idj.model.ElementBased.RB_WebElement;
import com.garredor.rainbow.idj.model.retriever.RB_DataManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import backoffice.BackOffice;

@RunWith(RobolectricTestRunner.class)
public class MapKmlActivityTest {

    /**
     * Holds one top-level point, a line in a Folder styled #route, and a polygon styled through
     * StyleMap zoneMap, whose normal pair points to #zone. KML colors are ordered aabbggrr, so
     * ffff0000 is opaque blue, ff0000ff opaque red and 7f00ff00 half-transparent green.
     */
    private static final String KML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>Parcours</name>\n"
            + " <Style id=\"route\"><LineStyle><color>ffff0000</color><width>2</width></LineStyle></Style>\n"
            + " <Style id=\"zone\"><LineStyle><color>ff0000ff</color><width>1</width></LineStyle>"
            + "<PolyStyle><color>7f00ff00</color><fill>1</fill><outline>1</outline></PolyStyle></Style>\n"
            + " <StyleMap id=\"zoneMap\"><Pair><key>normal</key><styleUrl>#zone</styleUrl></Pair></StyleMap>\n"
            + " <Placemark><name>Mairie</name><description>Accueil</description><Point><coordinates>2.05,48.05,0</coordinates></Point></Placemark>\n"
            + " <Folder><Placemark><name>Rue</name><styleUrl>#route</styleUrl>"
            + "<LineString><coordinates>2.0,48.0 2.1,48.0</coordinates></LineString></Placemark>\n"
            + "  <Placemark><name>Parc</name><styleUrl>#zoneMap</styleUrl><Polygon><outerBoundaryIs><LinearRing>"
            + "<coordinates>2.2,48.2 2.3,48.2 2.3,48.3 2.2,48.3 2.2,48.2</coordinates></LinearRing></outerBoundaryIs></Polygon></Placemark></Folder>\n"
            + "</Document></kml>";


    /** The KML map element with this id, its file already in the element's cache folder, as after its download. */
    private static RB_WebElement kmlElement(int id, String name, String kml) throws Exception {
        // The path is element/<id>/<name>, so tests that use different ids keep their files apart.
        File kmlFile = new File(RuntimeEnvironment.getApplication().getCacheDir(), "element/" + id + "/" + name);
        kmlFile.getParentFile().mkdirs();
        Files.write(kmlFile.toPath(), kml.getBytes(StandardCharsets.UTF_8));
        HashMap<String, Object> element = new HashMap<>();
        element.put("id", id);
        element.put("title", name);
        // The URL's last segment matches the cached file's name.
        element.put("description", "http://127.0.0.1:8765/" + name);
        return new RB_WebElement(element);
    }

    private static ActivityController<MapKmlActivity> start(RB_WebElement element) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, MapKmlActivity.class).putExtra(AbstractRemoteActivity.kAVAILABLE_OBJECT, element);
        // The inline executor runs each AsyncTask on the calling thread, so the KML is parsed by
        // the time setup returns.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        ActivityController<MapKmlActivity> controller = Robolectric.buildActivity(MapKmlActivity.class, intent).setup();
        // Runs the main-thread work posted during startup, such as drawing the overlays.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static GoogleMap map(MapKmlActivity activity) {
        return ((MapView) activity.findViewById(R.id.access_mapView)).getMap();
    }

    @Test
    public void kmlPointLineAndPolygonAreShownWithTheirStyles() throws Exception {
        ActivityController<MapKmlActivity> controller = start(kmlElement(7, "parcours.kml", KML));
        MapKmlActivity activity = controller.get();

        GoogleMap map = map(activity);
        Marker point = map.getMarkers().get(0);
        assertEquals("Mairie", point.getTitle());
        // KML coordinates are longitude,latitude, so 2.05,48.05 becomes LatLng(48.05, 2.05).
        assertEquals(new LatLng(48.05, 2.05), point.getPosition());
        Polyline line = map.getPolylines().get(0);
        assertEquals(Arrays.asList(new LatLng(48.0, 2.0), new LatLng(48.0, 2.1)), line.getPoints());
        // The #route line color ffff0000, read as aabbggrr, is opaque blue.
        assertEquals(Color.BLUE, line.getColor());
        Polygon zone = map.getPolygons().get(0);
        // The ring lists its first point again at the end, so four corners give five points.
        assertEquals(5, zone.getPoints().size());
        // 7f00ff00 reordered from aabbggrr to Android's ARGB stays 0x7F00FF00, because its blue
        // and red bytes are both 00.
        assertEquals(0x7F00FF00, zone.getFillColor());
        // The stroke comes from the #zone LineStyle, ff0000ff, which is opaque red; it is reached
        // through the StyleMap's normal pair.
        assertEquals(Color.RED, zone.getStrokeColor());

        // A tap inside the polygon opens an info window with the placemark's name.
        map.tapMap(new LatLng(48.25, 2.25));
        TextView title = (TextView) activity.findViewById(R.id.kml_info_marker_window_title);
        assertEquals("Parc", title.getText().toString());

        // A tap away deselects it; a new tap on it selects it again.
        map.tapMap(new LatLng(47.0, 1.0));
        assertNull(map.getInfoWindowMarker());
        map.tapMap(new LatLng(48.25, 2.25));
        assertEquals("Parc", map.getInfoWindowMarker().getTitle());

        // Rotated: the new screen draws the same map.
        activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one polygon and one marker, so the new screen does not draw the overlays twice.
        assertEquals(1, map(activity).getPolygons().size());
        assertEquals(1, map(activity).getMarkers().size());
    }

    @Test
    public void kmlWithoutOptionalValuesIsShownThenReplacedByAFolderKml() throws Exception {
        // No heading or tilt in the LookAt, no outline or fill in the PolyStyle, no width in the
        // LineStyle, no scale in the IconStyle: KML's defaults hold.
        MapKmlActivity activity = start(kmlElement(8, "zones.kml", "<kml><Document>"
                + "<LookAt><longitude>2.25</longitude><latitude>48.25</latitude></LookAt>"
                + "<Style id=\"s\"><LineStyle><color>ff0000ff</color></LineStyle><PolyStyle><color>7f00ff00</color></PolyStyle>"
                + "<IconStyle><Icon><href>pin.png</href></Icon></IconStyle></Style>"
                + "<Placemark><name>Kiosque</name><styleUrl>#s</styleUrl><Point><coordinates>2.21,48.21</coordinates></Point></Placemark>"
                + "<Placemark><name>Parc</name><styleUrl>#s</styleUrl><Polygon><outerBoundaryIs><LinearRing>"
                + "<coordinates>2.2,48.2 2.3,48.2 2.3,48.3 2.2,48.2</coordinates></LinearRing></outerBoundaryIs></Polygon></Placemark>"
                + "</Document></kml>")).get();
        GoogleMap map = map(activity);
        Polygon zone = map.getPolygons().get(0);
        // Fill color and outline apply even though the PolyStyle has no fill or outline element.
        assertEquals(0x7F00FF00, zone.getFillColor());
        assertEquals(Color.RED, zone.getStrokeColor());
        // With no width in the LineStyle, the stroke still gets a positive width.
        assertTrue(zone.getStrokeWidth() > 0);
        // The LookAt's latitude and longitude become the camera target.
        assertEquals(new LatLng(48.25, 2.25), map.getCameraPosition().target);

        // The map's element brings a new file, whose root is a Folder: only its overlays are shown.
        activity.displayLoadedData(kmlElement(9, "kiosques.kml", "<kml><Folder><Placemark><name>Buvette</name>"
                + "<Point><coordinates>2.4,48.4</coordinates></Point></Placemark></Folder></kml>"), null);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the Folder's placemark remains; the earlier marker and polygon are removed.
        assertEquals(1, map.getMarkers().size());
        assertEquals("Buvette", map.getMarkers().get(0).getTitle());
        assertEquals(0, map.getPolygons().size());
    }

    @Test
    public void iconThatCannotBeDownloadedIsReportedEachTimeItIsAskedFor() throws Exception {
        // Only this test needs a back office, so it starts it itself rather than in a @Before
        // method.
        BackOffice backOffice = BackOfficeSupport.start();
        final List<String> failures = new ArrayList<>();
        ImageHandlerDelegate marker = new ImageHandlerDelegate() {
            public void downloadHasFailedWithMessage(String message, String url) { failures.add(url); }
            public void downloadHasStartedForUrl(String url) {}
            public void downloadHasSucceeded(Bitmap image, String url) {}
            public void foundLocalCachedImage(Bitmap image, String url) {}
            // Gives the display size the image retrieval is asked to fit, 40 by 40.
            public int getDisplayWidth() { return 40; }
            public int getDisplayHeight() { return 40; }
        };
        String icon = backOffice.getBaseUrl() + "/images/absent.png";
        RB_DataManager.getInstance().retrieveImageWithUrl(icon, marker);
        // Waits for the first failure callback before asking again.
        waitUntil(() -> failures.size() == 1);
        // The same URL is asked for again; the test expects a second failure report rather than
        // silence after the first failure.
        RB_DataManager.getInstance().retrieveImageWithUrl(icon, marker);
        waitUntil(() -> failures.size() == 2);
        // Both reports carry the URL that was asked for.
        assertEquals(Arrays.asList(icon, icon), failures);
        BackOfficeSupport.stop(backOffice);
    }
}
