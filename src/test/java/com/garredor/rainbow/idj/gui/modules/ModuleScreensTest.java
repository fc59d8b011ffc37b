/*
 * Opens each main-menu module screen the way the menu does, with the intent ModuleWrapper prepares
 * for a module of the settings the back office serves. It then checks what the screen shows and
 * which screens its taps start. A back office is started before each test and stopped after it.
 * Helpers read the visible texts of a view tree, the HTML loaded into a web view, list rows once
 * their count settles, and the markers once the map's delayed first display has run. next() idles
 * the main looper before taking the next started activity, so starts posted by a click are
 * counted.
 */
package com.garredor.rainbow.idj.gui.modules;

import static com.garredor.rainbow.idj.BackOfficeSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.idj.BackOfficeSupport;
import com.garredor.rainbow.idj.R;
import com.garredor.rainbow.idj.Tools;
import com.garredor.rainbow.idj.gui.AbstractRemoteActivity;
import com.garredor.rainbow.idj.gui.customActivities.ElementUploadActivity;
import com.garredor.rainbow.idj.gui.customActivities.map.RB_GeolocGroupListActivity;
import com.garredor.rainbow.idj.gui.customActivities.map.RB_ListMapActivity;
import com.garredor.rainbow.idj.gui.customViews.AsynchronousImageView;
import com.garredor.rainbow.idj.gui.section.ElementActivity;
import com.garredor.rainbow.idj.gui.section.ExternalWebActivity;
import com.garredor.rainbow.idj.gui.section.PhotoAlbumActivity;
import com.garredor.rainbow.idj.gui.section.PhotoDisplayerActivity;
import com.garredor.rainbow.idj.gui.section.TextActivity;
import com.garredor.rainbow.idj.model.ElementBased.RB_Element;
import com.garredor.rainbow.idj.model.RB_DataFactory;
import com.garredor.rainbow.idj.model.datatypes.RB_DataType;
import com.garredor.rainbow.idj.model.modules.ModuleWrapper;
import com.garredor.rainbow.idj.model.retriever.RB_DataManager;
import com.garredor.rainbow.idj.model.retriever.RB_DataRequest;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import backoffice.BackOffice;

/** The module screens of the main menu, opened with the intents the menu builds, against the back-office stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ModuleScreensTest {

    private BackOffice backOffice;

    @Before
    public void startBackOffice() throws Exception {
        backOffice = BackOfficeSupport.start();
    }

    @After
    public void stopBackOffice() throws Exception {
        BackOfficeSupport.stop(backOffice);
    }

    /** The intent the main menu builds for the module at this index of the stand-in's settings. */
    private static Intent module(int index) {
        // The index points into the modules of the settings currently loaded, which must already
        // come from the back office.
        return new ModuleWrapper(SettingsManager.GetInstance().getCurrentSettings().getModuleAtIndex(index)).prepareIntent(RuntimeEnvironment.getApplication());
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // A module mapped to the wrong screen fails here, naming both classes, before any screen
        // is built.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static Intent next(Activity from) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(from).getNextStartedActivity();
    }

    private static String shown(Intent intent) {
        // Reads the title of the element the intent carries under kAVAILABLE_OBJECT; the extra
        // must be an RB_Element.
        return ((RB_Element) intent.getSerializableExtra(AbstractRemoteActivity.kAVAILABLE_OBJECT)).getTitle();
    }

    private static String texts(View view) {
        // Each visible TextView adds its text and "|", depth first; a row with title "A" and
        // subtitle "B" gives "A|B|". Only the TextView's own visibility is checked, so children of
        // a hidden group still count.
        StringBuilder texts = new StringBuilder(view instanceof TextView && view.getVisibility() == View.VISIBLE ? ((TextView) view).getText() + "|" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) texts.append(texts(((ViewGroup) view).getChildAt(i)));
        return texts.toString();
    }

    private static String html(WebView view) {
        // Without a loadDataWithBaseURL call this gives an empty string, so contains checks just
        // fail until the page is loaded.
        return shadowOf(view).getLastLoadDataWithBaseURL() != null ? shadowOf(view).getLastLoadDataWithBaseURL().data : "";
    }

    /** The rows the list shows, once it has this many. */
    private static List<String> rows(final ListView list, final int count) throws Exception {
        // Both the adapter count and the laid-out children must match, so the rows are drawn and
        // not merely in the adapter.
        waitUntil(() -> list.getCount() == count && list.getChildCount() == count);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < count; i++) rows.add(texts(list.getChildAt(i)));
        return rows;
    }

    private static void tapRow(ListView list, int position) {
        // The position is also passed as the row id.
        list.performItemClick(list.getChildAt(position), position, position);
    }

    /** The markers the map shows once its delayed first display has run. */
    private static GoogleMap map(Activity screen) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        return ((MapView) screen.findViewById(R.id.access_mapView)).getMap();
    }

    /** The titles of the places marked (a place may be marked more than once). */
    private static Set<String> titles(GoogleMap map) {
        // A set, so several markers with the same title count once.
        Set<String> titles = new HashSet<>();
        for (Marker marker : map.getMarkers()) titles.add(marker.getTitle());
        return titles;
    }

    private static Marker markerTitled(GoogleMap map, String title) {
        for (Marker marker : map.getMarkers()) if (title.equals(marker.getTitle())) return marker;
        throw new AssertionError("no marker " + title);
    }

    /** Taps a button that opens an InfoModuleActivity dialog; the dialog is made as Android's
     *  Activity.showDialog makes it (Robolectric's shadow only calls onCreateDialog(int)). */
    private static AlertDialog dialogOf(InfoModuleActivity screen, int button) {
        screen.findViewById(button).performClick();
        // getLastShownDialogId gives the id the click passed to showDialog, so the dialog built is
        // the one for this button.
        AlertDialog dialog = (AlertDialog) screen.onCreateDialog(shadowOf(screen).getLastShownDialogId(), null);
        dialog.show();
        return dialog;
    }

    @Test
    public void infoModuleShowsItsSectionsAndOpensContactsAndLinks() throws Exception {
        InfoModuleActivity screen = open(InfoModuleActivity.class, module(0));
        final WebView sections = screen.findViewById(R.id.infos_section_list);
        final ImageView header = screen.findViewById(R.id.infos_image);
        // The sections and the header image load asynchronously, so the test waits for both.
        waitUntil(() -> html(sections).contains("Horaires") && header.getDrawable() != null);
        assertTrue(html(sections).contains("<h2 id=title1>Accès</h2><p id=text1>Tramway ligne A, arrêt « Parc des expositions ».</p>"));

        AlertDialog contacts = dialogOf(screen, R.id.infos_contact_button);
        // Four contact entries; items 1, 2 and 3 are the phone, mail and web entries checked
        // below.
        assertEquals(4, contacts.getListView().getCount());
        // The phone entry starts ACTION_CALL with a tel: URI.
        shadowOf(contacts).clickOnItem(1);
        Intent call = next(screen);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:06 00 00 00 00", call.getDataString());
        shadowOf(contacts).clickOnItem(2);
        // The mail entry goes through a chooser, whose EXTRA_INTENT holds the mail intent with its
        // recipient.
        assertEquals("contact@example.org", ((Intent) next(screen).getParcelableExtra(Intent.EXTRA_INTENT)).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        shadowOf(contacts).clickOnItem(3);
        // The web entry opens the address inside ExternalWebActivity.
        assertEquals(backOffice.getBaseUrl() + "/site", next(screen).getStringExtra(ExternalWebActivity.kUrlOrHtmlExtraKey));

        AlertDialog links = dialogOf(screen, R.id.infos_links_button);
        assertEquals("Plan d'accès", links.getListView().getAdapter().getItem(0).toString());
        shadowOf(links).clickOnItem(0);
        assertEquals(backOffice.getBaseUrl() + "/site/index.html", next(screen).getStringExtra(ExternalWebActivity.kUrlOrHtmlExtraKey));
    }

    @Test
    public void listModuleRowsAreSearchedMappedAndOpened() throws Exception {
        ListModuleActivity screen = open(ListModuleActivity.class, module(1));
        ListView list = screen.findViewById(R.id.list_main_layout);
        // Each row reads as its visible texts joined by "|".
        assertEquals(Arrays.asList("Hall d'accueil|", "Salle Rhône|", "Café des exposants|"), rows(list, 3));
        // standardcell_0 rows have an image view.
        assertTrue(list.getChildAt(0).findViewById(R.id.list_item_image) != null); // standardcell_0

        // The view argument is unused by the handler call, so null is passed.
        screen.displaySearchBar(null);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.searchBar).getVisibility());
        ((EditText) screen.findViewById(R.id.searchBar_text)).setText("rhône");
        assertEquals(Arrays.asList("Salle Rhône|"), rows(list, 1));
        tapRow(list, 0);
        Intent detail = next(screen);
        assertEquals(ElementActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Salle Rhône", shown(detail));
        // Stopping the search hides the bar and brings back all three rows.
        screen.stopSearch(null);
        assertEquals(View.GONE, screen.findViewById(R.id.searchBar).getVisibility());
        rows(list, 3);

        screen.findViewById(R.id.list_map_button).performClick();
        RB_ListMapActivity mapScreen = open(RB_ListMapActivity.class, next(screen));
        GoogleMap map = map(mapScreen);
        // Two distinct place titles are marked on the map.
        assertEquals(2, titles(map).size());
        map.tapMarker(markerTitled(map, "Salle Rhône"));
        // Tapping the marker's info window opens the marked element.
        map.tapInfoWindow();
        assertEquals("Salle Rhône", shown(next(mapScreen)));
    }

    @Test
    public void listRefreshedWithAnotherCellStyleShowsItsRowsInThatStyle() throws Exception {
        ListModuleActivity screen = open(ListModuleActivity.class, module(1));
        ListView list = screen.findViewById(R.id.list_main_layout);
        rows(list, 3);
        String titleOnly = "{\"id\":200,\"type\":15,\"title\":\"Lieux\",\"parameters\":[{\"key\":\"CellStyle\",\"value\":\"standardcell_1\"}],"
                + "\"children\":[{\"id\":201,\"type\":0,\"title\":\"Hall\"},{\"id\":202,\"type\":0,\"title\":\"Salle\"}]}";
        // Feeds the screen new data whose CellStyle parameter is standardcell_1, with two
        // title-only children.
        screen.foundData(RB_DataFactory.DataForType(RB_DataType.RB_DataTypeListElement, titleOnly), null);
        assertEquals(Arrays.asList("Hall|", "Salle|"), rows(list, 2));
        // The same data again makes the list reuse its row views; the rows must still take the new
        // style.
        screen.foundData(RB_DataFactory.DataForType(RB_DataType.RB_DataTypeListElement, titleOnly), null); // refreshed: its rows are recycled
        assertEquals(Arrays.asList("Hall|", "Salle|"), rows(list, 2));
        // standardcell_1 rows have no image view.
        assertNull(list.getChildAt(0).findViewById(R.id.list_item_image)); // standardcell_1
        assertNull(list.getChildAt(1).findViewById(R.id.list_item_image));
    }

    @Test
    public void newsListShowsItsCellStyleAndItsContributeAreaStartsTheUpload() throws Exception {
        ListModuleActivity screen = open(ListModuleActivity.class, module(2));
        ListView list = screen.findViewById(R.id.list_main_layout);
        assertEquals(Arrays.asList("Ouverture des inscriptions|", "Nouveaux exposants|"), rows(list, 2));
        assertNull(list.getChildAt(0).findViewById(R.id.list_item_image)); // standardcell_1: title only
        // This module's map button is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.list_map_button).getVisibility());

        // The contribute area's visible texts: the invitation, then the button label.
        assertEquals("Une nouvelle à partager ? Proposez-la ici.|Proposer une actualité|", texts(screen.findViewById(R.id.list_contribute_area)));
        screen.findViewById(R.id.list_contribute_area_add_button).performClick();
        Intent upload = next(screen);
        assertEquals(ElementUploadActivity.class.getName(), upload.getComponent().getClassName());
        // The upload screen receives the news list itself as its element.
        assertEquals("Actualités", shown(upload));
    }

    @Test
    public void multiListOpensEachChildOnTheScreenOfItsType() throws Exception {
        ListModuleActivity screen = open(ListModuleActivity.class, module(3));
        ListView list = screen.findViewById(R.id.list_main_layout);
        List<String> rows = rows(list, 3);
        assertEquals(Arrays.asList("Partenaires|", "Presse|", "Billetterie en ligne|"), rows);
        assertEquals(View.GONE, screen.findViewById(R.id.list_contribute_area).getVisibility());
        // The expected screen for each row, by position.
        Class<?>[] screens = { ListModuleActivity.class, InfoModuleActivity.class, ExternalWebActivity.class };
        for (int i = 0; i < 3; i++) {
            tapRow(list, i);
            Intent child = next(screen);
            assertEquals(screens[i].getName(), child.getComponent().getClassName());
            // Each row's text is the child's title followed by "|".
            assertEquals(rows.get(i), shown(child) + "|");
            if (i == 1) { // the press page has contacts and no links
                InfoModuleActivity press = open(InfoModuleActivity.class, child);
                assertEquals(View.VISIBLE, press.findViewById(R.id.infos_contact_button).getVisibility());
                assertEquals(View.GONE, press.findViewById(R.id.infos_links_button).getVisibility());
            }
        }
    }

    @Test
    public void rssModuleIsRefreshedEvenWhenItsCacheIsRecent() throws Exception {
        Intent intent = module(5);
        RB_DataRequest request = new RB_DataRequest();
        // The module's intent carries its data URL under INTENT_URL_KEY.
        request.setUrl(intent.getStringExtra("INTENT_URL_KEY"));
        // Caches an older answer for that same URL before the screen opens.
        RB_DataManager.getInstance().shouldCacheDownloadResult("{\"value\":{\"id\":600,\"type\":9,\"children\":[{\"id\":9,\"type\":6,\"title\":\"Ancienne nouvelle\"}]}}", request);

        RSSModuleActivity screen = open(RSSModuleActivity.class, intent);
        // The rows come from the back office, not from the cached "Ancienne nouvelle".
        assertEquals(Arrays.asList("Le salon en chiffres|", "Météo du week-end|"), rows((ListView) screen.findViewById(R.id.list_main_layout), 2));
    }

    @Test
    public void scheduleShowsOccurrencesInDatedSectionsWithTheirTimes() throws Exception {
        ScheduleModuleActivity screen = open(ScheduleModuleActivity.class, module(4));
        ListView list = screen.findViewById(R.id.list_main_layout);
        // Both formats use the default locale and time zone, as the app does, so the expected
        // texts match whatever zone the test runs in.
        SimpleDateFormat day = new SimpleDateFormat("EEEE d MMMM"), hour = new SimpleDateFormat("H:mm");
        // The following occurrences are 7,200,000 ms, that is two hours, apart.
        Date opening = new Date(1893484800000L);
        // The first row of a day starts with its date header, other rows show a title and hour,
        // and the archived occurrence comes under the archived header.
        assertEquals(Arrays.asList(day.format(opening) + "|Conférence d'ouverture|" + hour.format(opening) + "|",
                "Atelier cartographie|" + hour.format(new Date(1893492000000L)) + "|",
                "Visite guidée|" + hour.format(new Date(1893499200000L)) + "|",
                RuntimeEnvironment.getApplication().getString(R.string.archived_activities) + "|Soirée de l'édition précédente|"), rows(list, 4));
        // Headers are drawn inside rows, so position 1 is the second occurrence.
        tapRow(list, 1);
        Intent detail = next(screen);
        assertEquals(ElementActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Atelier cartographie", shown(detail));
    }

    @Test
    public void scheduleShowsTheTimeLeftOfARunningOccurrenceAndNoHourForAWholeDay() throws Exception {
        // The schedule's start dates are in seconds.
        long now = System.currentTimeMillis() / 1000;
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // Midnight at the start of tomorrow, local time.
        tomorrow.set(Calendar.HOUR_OF_DAY, 0); tomorrow.set(Calendar.MINUTE, 0); tomorrow.set(Calendar.SECOND, 0);
        // Exposition started 1800 s, thirty minutes, ago with a duration of 90, so it is in
        // progress. Salon du livre starts tomorrow at midnight with a duration of 1440, which is
        // 24 × 60.
        RB_Element schedule = (RB_Element) RB_DataFactory.DataForType(RB_DataType.RB_DataTypeScheduleElement, "{\"id\":1,\"type\":2,\"title\":\"Salon\",\"children\":["
                + "{\"id\":2,\"type\":3,\"title\":\"Exposition\",\"occurenceList\":[{\"startDateUnix\":" + (now - 1800) + ",\"duration\":90}]},"
                + "{\"id\":3,\"type\":3,\"title\":\"Salon du livre\",\"occurenceList\":[{\"startDateUnix\":" + tomorrow.getTimeInMillis() / 1000 + ",\"duration\":1440}]}]}");

        ScheduleModuleActivity screen = open(ScheduleModuleActivity.class, Tools.getIntentToDisplayElement(schedule, RuntimeEnvironment.getApplication()));
        List<String> rows = rows((ListView) screen.findViewById(R.id.list_main_layout), 2);
        String running = RuntimeEnvironment.getApplication().getString(R.string.in_progress_activities) + "|Exposition|"
                + RuntimeEnvironment.getApplication().getString(R.string.duration_left) + "|";
        // The running row ends with the time left, which depends on the clock, so only the prefix
        // is compared and something must follow it.
        assertTrue(rows.get(0), rows.get(0).startsWith(running) && rows.get(0).length() > running.length());
        // The whole-day occurrence shows its date header and title with no hour.
        assertEquals(new SimpleDateFormat("EEEE d MMMM").format(tomorrow.getTime()) + "|Salon du livre|", rows.get(1));
    }

    @Test
    public void closeMarkersOfTheScheduleMapAreGroupedAndListed() throws Exception {
        ScheduleModuleActivity screen = open(ScheduleModuleActivity.class, module(4));
        rows((ListView) screen.findViewById(R.id.list_main_layout), 4);
        screen.findViewById(R.id.list_map_button).performClick();
        RB_ListMapActivity mapScreen = open(RB_ListMapActivity.class, next(screen));
        GoogleMap map = map(mapScreen);
        assertEquals(2, titles(map).size()); // the archived occurrence is left out
        // The closest occurrences are grouped under one marker titled with their count, here 2.
        Marker hall = markerTitled(map, "2 " + RuntimeEnvironment.getApplication().getString(R.string.elements));
        map.tapMarker(hall);
        map.tapInfoWindow();

        // Tapping the group's info window opens the list of its members.
        RB_GeolocGroupListActivity group = open(RB_GeolocGroupListActivity.class, next(mapScreen));
        ListView members = group.getListView();
        assertEquals(2, rows(members, 2).size());
        // The second member row starts with its place name.
        assertTrue(texts(members.getChildAt(1)).startsWith("Hall d'accueil|"));
        members.performItemClick(members.getChildAt(1), 1, 1);
        Intent detail = next(group);
        assertEquals(ElementActivity.class.getName(), detail.getComponent().getClassName());
        // Opening the second member shows Visite guidée.
        assertEquals("Visite guidée", shown(detail));
    }

    @Test
    public void albumsOpenAGridOfPhotosThenThePagerThatSharesTheShownPhoto() throws Exception {
        PhotoAlbumListModuleActivity screen = open(PhotoAlbumListModuleActivity.class, module(8));
        ListView list = screen.findViewById(R.id.list_main_layout);
        // Each album row shows its title and photo count, singular for one photo.
        assertEquals(Arrays.asList("Montage|2 photos|", "Inauguration|1 photo|"), rows(list, 2));
        tapRow(list, 0);

        PhotoAlbumActivity album = open(PhotoAlbumActivity.class, next(screen));
        assertEquals("Montage", ((TextView) album.findViewById(R.id.page_title)).getText().toString());
        // This album's toolbar stays hidden.
        assertEquals(View.GONE, album.findViewById(R.id.toolbar).getVisibility());
        RecyclerView grid = album.findViewById(R.id.recycler_view);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, grid.getChildCount());
        // Taps the second photo, so the pager opens at index 1.
        grid.getChildAt(1).performClick();

        PhotoDisplayerActivity photos = open(PhotoDisplayerActivity.class, next(album));
        ViewPager pager = photos.findViewById(R.id.photo_gallery);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Montage", ((TextView) photos.findViewById(R.id.page_title)).getText().toString());
        photos.shareButtonClicked(null);
        Intent share = next(photos).getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the URL of the shown photo's full-size file; trim drops any
        // surrounding whitespace.
        assertEquals(backOffice.getBaseUrl() + "/RessourcesManagement/photos/photo912-p912_full.png", share.getStringExtra(Intent.EXTRA_TEXT).trim());
    }

    @Test
    public void resourceManagerImageIsAskedAtItsSizeAfterItsNumberOnly() throws Exception {
        AsynchronousImageView image = new AsynchronousImageView(RuntimeEnvironment.getApplication());
        // The 200 by 100 layout size is the size the URL is asked at.
        image.setLayoutParams(new ViewGroup.LayoutParams(200, 100));
        // Reads the private mUrl of Volley's NetworkImageView by reflection to see the URL it was
        // asked to load.
        Field asked = NetworkImageView.class.getDeclaredField("mUrl");
        asked.setAccessible(true);
        String icons = backOffice.getBaseUrl() + "/RessourcesManagement/icones/";
        // "plan-p7-pale.png" carries a number p7, so -x200-y100 is inserted right after it.
        // "plan-pale.png" has none and is asked for unchanged.
        for (String[] names : new String[][] {{"plan-p7-pale.png", "plan-p7-x200-y100-pale.png"}, {"plan-pale.png", "plan-pale.png"}}) {
            image.loadImageFromURLString(icons + names[0]);
            assertEquals(icons + names[1], asked.get(image));
        }
    }

    @Test
    public void photoListThatTakesUploadsShowsItsUploadButton() throws Exception {
        PhotoAlbumActivity album = open(PhotoAlbumActivity.class, module(9));
        final View toolbar = album.findViewById(R.id.toolbar);
        // The toolbar becomes visible once the list's data has loaded.
        waitUntil(() -> toolbar.getVisibility() == View.VISIBLE);
        ((ViewGroup) toolbar).getChildAt(0).performClick();
        Intent upload = next(album);
        assertEquals(ElementUploadActivity.class.getName(), upload.getComponent().getClassName());
        assertEquals("Photos des visiteurs", shown(upload));
    }

    @Test
    public void descriptionListIsShownAsOnePage() throws Exception {
        TextActivity screen = open(TextActivity.class, module(10));
        final WebView page = screen.findViewById(R.id.webDescription);
        waitUntil(() -> html(page).contains("Balise"));
        // The item's image path is made absolute against the back office's base URL.
        assertTrue(html(page).contains("<p class=\"flGauche\"><img src=\"" + backOffice.getBaseUrl() + "/images/lexique.png\""));
        assertTrue(html(page).contains("<p class=\"evt_Bloc_title\">KML</p><p class=\"evt_Bloc_text\">Format de fichier décrivant des cartes.</p>"));
    }

    @Test
    public void webModuleLoadsItsPageAndOpensLinksOnANewPage() throws Exception {
        ExternalWebActivity screen = open(ExternalWebActivity.class, module(11));
        final WebView page = screen.findViewById(R.id.web_view);
        final String site = backOffice.getBaseUrl() + "/site/index.html";
        // The page is loaded asynchronously, so the test waits until the web view was asked for
        // the site's URL.
        waitUntil(() -> site.equals(shadowOf(page).getLastLoadedUrl()));
        assertEquals("Site web", ((TextView) screen.findViewById(R.id.page_title)).getText().toString());

        // The test calls onPageFinished itself, so the client treats the first page as loaded.
        shadowOf(page).getWebViewClient().onPageFinished(page, site);
        // A link after the first page is taken over (true) instead of loading in place.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, backOffice.getBaseUrl() + "/credits.html"));
        WebView linked = open(ExternalWebActivity.class, next(screen)).findViewById(R.id.web_view);
        // The link opens in a new ExternalWebActivity, which loads it.
        assertEquals(backOffice.getBaseUrl() + "/credits.html", shadowOf(linked).getLastLoadedUrl());
    }
}
