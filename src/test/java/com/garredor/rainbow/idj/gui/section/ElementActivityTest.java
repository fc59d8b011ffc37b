/*
 * Robolectric tests of ElementActivity, run against a BackOffice that is started before each test
 * and stopped after it. Each test reaches an element page from a module list, an internal-link
 * URL, a map info window or a beacon notification. Every intent passes through start, which sends
 * it through a Parcel, builds its activity and idles the main looper. The shared helpers tap
 * buttons and rows, wait out animations and read text off the view tree. The TextToSpeech checks
 * read the last engine created by the shadow, so they must run right after the press or page that
 * made it.
 */
package com.garredor.rainbow.idj.gui.section;

import static com.garredor.rainbow.idj.BackOfficeSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.idj.BackOfficeSupport;
import com.garredor.rainbow.idj.BeaconScannerManager;
import com.garredor.rainbow.idj.R;
import com.garredor.rainbow.idj.Tools;
import com.garredor.rainbow.idj.gui.RainbowActivity;
import com.garredor.rainbow.idj.gui.customActivities.ElementCommentActivity;
import com.garredor.rainbow.idj.gui.customActivities.map.RB_ElementMapActivity;
import com.garredor.rainbow.idj.gui.customActivities.map.RB_GelocDataMapActivity;
import com.garredor.rainbow.idj.gui.modules.ListModuleActivity;
import com.garredor.rainbow.idj.model.ElementBased.RB_Element;
import com.garredor.rainbow.idj.model.modules.ModuleWrapper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import org.altbeacon.beacon.Region;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

import backoffice.BackOffice;

/** The element page (reached from a list row, a link, a map marker, a beacon notification) and its relation lists. */
@RunWith(RobolectricTestRunner.class)
public class ElementActivityTest {

    /**
     * A fresh instance for each test; expected share and web URLs are built from its base URL.
     */
    private BackOffice backOffice;

    @Before
    public void startBackOffice() throws Exception {
        backOffice = BackOfficeSupport.start();
    }

    @After
    public void stopBackOffice() throws Exception {
        BackOfficeSupport.stop(backOffice);
    }

    /** "Librairie du salon", second row of the partners' list in the "Rubriques" module, opened as a user taps it. */
    private static ElementActivity openFromPartnersList() throws Exception {
        // Module index 3 of the current settings; its prepared intent opens ListModuleActivity.
        ModuleWrapper sections = new ModuleWrapper(SettingsManager.GetInstance().getCurrentSettings().getModuleAtIndex(3));
        Activity list = Robolectric.buildActivity(ListModuleActivity.class, sections.prepareIntent(RuntimeEnvironment.getApplication())).setup().get();
        // Two taps in a row: row 0 on the module list opens a further list, then row 1 on that
        // screen opens the element page.
        for (int row : new int[] {0, 1}) {
            final ListView rows = list.findViewById(R.id.list_main_layout);
            // Clicking before the adapter exists and two rows are laid out would find no child at
            // index 1.
            waitUntil(() -> rows.getAdapter() != null && rows.getChildCount() > 1);
            // Position and id are both passed as the row index.
            rows.performItemClick(rows.getChildAt(row), row, row);
            // The shadow hands back the intent the tap recorded, and start builds its screen,
            // which becomes the list for the next pass.
            list = start(shadowOf(list).getNextStartedActivity());
        }
        // The cast fails with ClassCastException if the second tap opened any other screen.
        return (ElementActivity) list;
    }

    /** Starts the screen of an intent after a trip through a Parcel, as Android hands it on. */
    private static Activity start(Intent intent) throws Exception {
        Parcel parcel = Parcel.obtain();
        // Writing and reading back the intent means any extra that cannot be parcelled fails here,
        // as it would on a device.
        intent.writeToParcel(parcel, 0);
        // Rewinding to 0 is needed; otherwise createFromParcel would read from the end of the
        // written data.
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        // The intent must name an explicit component; asSubclass throws if that class is not an
        // Activity.
        Class<? extends Activity> screen = Class.forName(received.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, received).setup().get();
        idle(2000); // maps draw their markers after 1.5 s
        return activity;
    }

    private static void idle(long millis) {
        // Advances the paused main looper's clock by this many milliseconds, running the posted
        // and delayed tasks that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Taps a relation button and returns the list opened under it (after its animation). */
    private static ListView openList(Activity page, int buttonId) {
        // The same button opens its list or closes it again; 1500 ms covers the slide animation.
        page.findViewById(buttonId).performClick();
        idle(1500);
        // All relation types share this one list view, so the returned list shows whichever type
        // was opened last.
        return page.findViewById(R.id.element_activity_relation_list);
    }

    /** Taps the row's (or its back layer's) view showing this text; returns the screen started. */
    private static Intent tap(Activity page, View row, String text) {
        // Rows with swipe buttons have this back layer, and each of its children is cast to
        // TextView.
        ViewGroup back = row.findViewById(R.id.relation_cell_backlayout);
        // Each back-layer child whose text equals text is clicked; a null text matches none, so a
        // row with a back layer then starts nothing.
        for (int i = 0; back != null && i < back.getChildCount(); i++)
            if (((TextView) back.getChildAt(i)).getText().toString().equals(text)) back.getChildAt(i).performClick();
        // Rows without a back layer are clicked as a whole, and text is ignored.
        if (back == null) row.performClick();
        // Consumes the recorded intent; null if the tap started nothing.
        return shadowOf(page).getNextStartedActivity();
    }

    private static String texts(View view) {
        // Pre-order walk: a TextView's own text and a "|" come before its children's, e.g. a row
        // with a call button and a number gives "Appeler|0400000002|".
        StringBuilder texts = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "|" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) texts.append(texts(((ViewGroup) view).getChildAt(i)));
        return texts.toString();
    }

    private static GoogleMap map(Activity mapScreen) {
        return ((MapView) mapScreen.findViewById(R.id.access_mapView)).getMap();
    }

    private static int icon(Activity page) {
        // The drawable resource the play/pause image was created from, compared with
        // R.drawable.tts_play or tts_stop.
        return shadowOf(((ImageView) page.findViewById(R.id.play_pause_button)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void pageFromAListRowShowsTheElementAndOpensItsDates() throws Exception {
        ElementActivity page = openFromPartnersList();

        assertEquals("Librairie du salon", ((TextView) page.findViewById(R.id.element_activity_title)).getText().toString());
        // The description HTML is loaded into the WebView as data with a base URL; the last such
        // load must mention the signings.
        assertTrue(shadowOf((WebView) page.findViewById(R.id.element_activity_webview)).getLastLoadDataWithBaseURL().data.contains("Dédicaces"));
        final ImageView header = page.findViewById(R.id.element_activity_main_img);
        // The header image arrives later, so the test waits for its drawable.
        waitUntil(() -> header.getDrawable() != null);
        for (int id : new int[] {R.id.element_activity_button_schedule, R.id.element_activity_button_contact, R.id.element_activity_button_map,
                R.id.element_activity_button_action, R.id.element_activity_button_comments, R.id.play_pause_button})
            assertEquals(View.VISIBLE, page.findViewById(id).getVisibility());
        // The dates list has opened by itself: a future date with reminder and map, a past one with its place only
        ListView dates = page.findViewById(R.id.element_activity_relation_list);
        assertEquals(2, dates.getChildCount());
        // The future row has the reminder and place buttons, then its date and time with duration;
        // the escaped bars match the separators texts adds.
        assertTrue(texts(dates.getChildAt(0)).matches("Ajouter à l'agenda\\|Voir le lieu\\|.*2030 à .*, durée : 1 H 30 min \\|"));
        assertTrue(texts(dates.getChildAt(1)).matches("Stand de la librairie\\|.*2023 à .*, durée : 1 H \\|"));
        // The open list is 80 dp high, converted to pixels for this screen.
        assertEquals(Tools.getPixelsFromDip(80, page), dates.getLayoutParams().height);
        View button = page.findViewById(R.id.element_activity_button_schedule), arrow = page.findViewById(R.id.element_activity_relation_type_selector);
        // A delta of 1 pixel allows for the rounding of the integer halvings.
        assertEquals(button.getLeft() + button.getWidth() / 2, arrow.getLeft() + arrow.getWidth() / 2, 1); // the arrow under its button

        // The same button again closes it
        openList(page, R.id.element_activity_button_schedule);
        assertEquals(0, dates.getLayoutParams().height);
        assertEquals(View.INVISIBLE, page.findViewById(R.id.element_activity_relation_type_selector).getVisibility());
    }

    @Test
    public void pageWithoutRelationsShowsOnlyTheShareButton() throws Exception {
        // An internal-link URL for element 203, type 0, turned into an intent and started like any
        // other.
        Activity page = start(Tools.getIntentForUrl(RuntimeEnvironment.getApplication(), "http://internal-links.example/internalLink.php?elementId=203&elementType=0"));
        final TextView title = page.findViewById(R.id.element_activity_title);
        // The title is filled in once the element loads; the extra second lets the rest of the
        // page settle.
        waitUntil(() -> title.getText().toString().equals("Café des exposants"));
        idle(1000);

        for (int id : new int[] {R.id.element_activity_button_schedule, R.id.element_activity_button_contact, R.id.element_activity_button_map, R.id.element_activity_button_comments})
            assertEquals(View.GONE, page.findViewById(id).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.element_activity_button_action).getVisibility());
        // Invisible, not gone, while the other relation buttons are gone.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.play_pause_button).getVisibility());
        assertEquals(0, ((ListView) page.findViewById(R.id.element_activity_relation_list)).getLayoutParams().height);
    }

    @Test
    public void futureDateGoesToTheCalendarAndItsPlaceOnAMap() throws Exception {
        ElementActivity page = openFromPartnersList();
        View row = ((ListView) page.findViewById(R.id.element_activity_relation_list)).getChildAt(0);

        // A tap on the row slides its front away, uncovering the buttons; a second tap slides it back
        View front = row.findViewById(R.id.relation_cell_frontlayout);
        // The width before sliding is kept to check that closing restores it.
        int width = front.getWidth();
        front.performClick();
        idle(1500);
        // When open, the front is narrowed to the width of the row's grip.
        assertEquals(row.findViewById(R.id.relation_cell_action_grip).getWidth(), front.getLayoutParams().width);
        front.performClick();
        idle(1500);
        assertEquals(width, front.getLayoutParams().width);

        Intent reminder = tap(page, row, "Ajouter à l'agenda");
        assertEquals(Intent.ACTION_EDIT, reminder.getAction());
        assertEquals("vnd.android.cursor.item/event", reminder.getType());
        assertEquals(1893492000000L, reminder.getLongExtra("beginTime", 0));
        // End time is the start plus 90 × 60000 = 5,400,000 ms, the "1 H 30 min" shown in the row.
        assertEquals(1893492000000L + 90 * 60000, reminder.getLongExtra("endTime", 0));
        assertEquals("Librairie du salon", reminder.getStringExtra("title"));

        // The place button's intent opens a map screen with one marker for the date's place.
        Activity placeMap = start(tap(page, row, "Voir le lieu"));
        assertTrue(placeMap instanceof RB_GelocDataMapActivity);
        assertEquals(1, map(placeMap).getMarkers().size());
        assertEquals("Hall d'accueil", map(placeMap).getMarkers().get(0).getTitle());
    }

    @Test
    public void rowClosedAfterARotationCoversItsNewWidth() throws Exception {
        for (String qualifiers : new String[] {"port", "land"}) {
            // Each orientation is set before a new page is opened, and the qualifier is the
            // assertion message, so a failure names it.
            RuntimeEnvironment.setQualifiers(qualifiers);
            View front = ((ListView) openFromPartnersList().findViewById(R.id.element_activity_relation_list)).getChildAt(0).findViewById(R.id.relation_cell_frontlayout);
            int width = front.getWidth();
            front.performClick();
            idle(1500);
            front.performClick();
            idle(1500);
            // After opening and closing, the front regains the full width it had in this
            // orientation.
            assertEquals(qualifiers, width, front.getLayoutParams().width);
        }
    }

    @Test
    public void contactsOfferTextCallMailAndWeb() throws Exception {
        ElementActivity page = openFromPartnersList();
        ListView contacts = openList(page, R.id.element_activity_button_contact);
        // Four contact rows: a mobile number, a fixed number, an e-mail and a website.
        assertEquals(4, contacts.getChildCount());

        assertEquals("smsto:0600000001", tap(page, contacts.getChildAt(0), "SMS").getDataString());
        assertEquals("tel:0600000001", tap(page, contacts.getChildAt(0), "Appeler").getDataString());
        // The second row offers only a call button and its number, with no SMS.
        assertEquals("Appeler|0400000002|", texts(contacts.getChildAt(1)));
        // The e-mail tap starts a chooser; its EXTRA_INTENT holds the mail intent carrying the
        // address.
        Intent mail = tap(page, contacts.getChildAt(2), "E-mail").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("librairie@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Intent web = tap(page, contacts.getChildAt(3), "Ouvrir");
        assertEquals(ExternalWebActivity.class.getName(), web.getComponent().getClassName());
        // The website opens inside the app's own ExternalWebActivity, with the URL in this extra.
        assertEquals(backOffice.getBaseUrl() + "/site/index.html", web.getStringExtra("urlOrHtmlExtraKey"));
    }

    @Test
    public void mapOfTheElementAndItsMarkerDetail() throws Exception {
        ElementActivity page = openFromPartnersList();
        ListView location = openList(page, R.id.element_activity_button_map);
        // A row bound once, in a new cell, opens the map as well
        assertEquals(RB_ElementMapActivity.class.getName(), tap(page, location.getAdapter().getView(0, null, location), null).getComponent().getClassName());
        Activity elementMap = start(tap(page, location.getChildAt(0), null));
        assertTrue(elementMap instanceof RB_ElementMapActivity);

        Marker place = null;
        // Picks the marker titled "Salle Rhône"; if none has that title, place stays null.
        for (Marker marker : map(elementMap).getMarkers()) if (marker.getTitle().equals("Salle Rhône")) place = marker;
        map(elementMap).tapMarker(place);
        map(elementMap).tapInfoWindow();
        // The info window tap starts another element page, which is checked for the same title.
        ElementActivity detail = (ElementActivity) start(shadowOf(elementMap).getNextStartedActivity());
        assertEquals("Librairie du salon", ((TextView) detail.findViewById(R.id.element_activity_title)).getText().toString());
    }

    @Test
    public void shareChooserAndCommentScreen() throws Exception {
        ElementActivity page = openFromPartnersList();
        // The first row of the action list starts a share chooser.
        Intent chooser = tap(page, openList(page, R.id.element_activity_button_action).getChildAt(0), null);
        assertEquals("Partager via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text links to element 412 on the back office site.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(backOffice.getBaseUrl() + "/site/?elemID=412"));

        // The first row of the comments list opens ElementCommentActivity.
        final Activity comments = start(tap(page, openList(page, R.id.element_activity_button_comments).getChildAt(0), null));
        assertTrue(comments instanceof ElementCommentActivity);
        // Comments load after the screen starts, so the test waits until the text is found
        // anywhere in the window.
        waitUntil(() -> texts(comments.getWindow().getDecorView()).contains("Vivement la prochaine rencontre !"));
    }

    @Test
    public void linkInTheDescriptionOpensTheLinkedElementReadAloud() throws Exception {
        ElementActivity page = openFromPartnersList();
        WebView description = page.findViewById(R.id.element_activity_webview);
        ShadowWebView web = shadowOf(description);
        // onPageFinished is called by hand before the link is routed through the page's
        // WebViewClient.
        web.getWebViewClient().onPageFinished(description, null);
        String link = "http://internal-links.example/internalLink.php?elementId=202&elementType=0&TTS_ON_START=true";
        // True means the page handles the link itself by starting a screen, instead of the WebView
        // loading it.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(description, link));

        Intent opened = shadowOf(page).getNextStartedActivity();
        // The elementId query value becomes the ElementID extra, and TTS_ON_START=true becomes a
        // boolean extra.
        assertEquals("202", opened.getStringExtra("ElementID"));
        assertTrue(opened.getBooleanExtra(ElementActivity.TTS_ON_START, false));
        final Activity linked = start(opened);
        waitUntil(() -> ((TextView) linked.findViewById(R.id.element_activity_title)).getText().toString().equals("Salle Rhône"));
        assertReadsAloud(linked, "Conférences et ateliers.");

        // The play button of a page with the voice reader option; its stop button
        page.textToSpeechButtonPressed(page.findViewById(R.id.play_pause_button));
        // Read after the press, so it is the engine this page just created.
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals(R.drawable.tts_stop, icon(page));
        page.textToSpeechButtonPressed(page.findViewById(R.id.play_pause_button));
        assertTrue(shadowOf(engine).isShutdown());
        assertEquals(R.drawable.tts_play, icon(page));
    }

    /** The engine comes up, reads the description, then tells it is done: the button turns back to play. */
    private static void assertReadsAloud(Activity page, String text) {
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The stop icon already shows before the engine has reported init.
        assertEquals(R.drawable.tts_stop, icon(page));
        // Reporting a successful init makes the page speak its description.
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(text, shadowOf(engine).getLastSpokenText());
        // Completion of the utterance with id "description0"; idle lets the main looper run what
        // onDone posted before the icon is checked.
        shadowOf(engine).getUtteranceProgressListener().onDone("description0");
        idle(100);
        assertEquals(R.drawable.tts_play, icon(page));
    }

    @Test
    public void beaconNotificationOpensThePageAndItsListenActionReadsIt() throws Exception {
        // Bluetooth is turned on for the scanner, and the main screen is built, then paused and
        // stopped, before the beacon event.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Robolectric.buildActivity(RainbowActivity.class).setup().pause().stop();
        // Entering region "1" (all identifiers null) makes the scanner post a notification for
        // element 201.
        BeaconScannerManager.GetInstance(RuntimeEnvironment.getApplication()).didEnterRegion(new Region("1", null, null, null));
        idle(100);

        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The first posted notification; its content intent opens the page without reading it
        // aloud.
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("201", open.getStringExtra("ElementID"));
        assertFalse(open.hasExtra(ElementActivity.TTS_ON_START));

        // Action 0 is the listen action, whose intent opens the same page set to read on start.
        final Activity page = start(shadowOf(notification.actions[0].actionIntent).getSavedIntent());
        waitUntil(() -> ((TextView) page.findViewById(R.id.element_activity_title)).getText().toString().equals("Hall d'accueil"));
        assertReadsAloud(page, "Le point de rendez-vous des visiteurs.");
        // Exits region "1" on the BeaconScannerManager singleton.
        BeaconScannerManager.GetInstance(page).didExitRegion(new Region("1", null, null, null));
    }
}
