/*
 * Exercises the app's statistics calls against a BackOffice server that keeps its state in a
 * temporary folder; stats() reads back the calls it recorded. Each test starts the server with an
 * empty JSON object, then drives the launcher screen, the main screen or the preferences screen.
 * The tests cover the session opened at launch, launches made while the server is unreachable, the
 * failed-request queue inside StatsManager (reached by reflection), and the preferences screen.
 * Tests that stop the server start it again on the same port, so the URLs the app already holds
 * still reach it.
 */
package com.garredor.rainbow.idj;

import static com.garredor.rainbow.idj.BackOfficeSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.GridView;
import android.widget.ListView;

import com.garredor.rainbow.api.settings_management.AppSettings;
import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.idj.gui.AppPreferences;
import com.garredor.rainbow.idj.gui.RainbowActivity;
import com.garredor.rainbow.idj.gui.SplashScreen;
import com.garredor.rainbow.idj.model.StatsManager.StatsManager;
import com.garredor.rainbow.idj.model.StatsManager.StatsManagerRequestDetails;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backoffice.BackOffice;

/** Statistics: what reaches the stand-in's stats endpoints as the app is used, and the preference that turns them off. */
@RunWith(RobolectricTestRunner.class)
public class StatsTest {

    /**
     * A new folder for each test, so recorded stats do not carry over between tests.
     */
    @Rule public TemporaryFolder store = new TemporaryFolder();
    private BackOffice backOffice;

    @Before
    public void startBackOffice() throws Exception {
        // The port actually used is read back from getBaseUrl by the tests that must restart the
        // server on it.
        backOffice = BackOfficeSupport.start(0, store.getRoot(), new JSONObject());
    }

    @After
    public void stopBackOffice() throws Exception {
        BackOfficeSupport.stop(backOffice);
    }

    /** The stats calls the stand-in received, in order, with the id it answered in "id". */
    private List<JSONObject> stats(String action) throws Exception {
        // The recorded calls are keyed by the id the server gave them, as strings.
        JSONObject stats = BackOfficeSupport.stored(store.getRoot(), "stats");
        List<JSONObject> calls = new ArrayList<>();
        // Ids 1 to 99 are probed in increasing order, so the list follows recording order; a call
        // with id 100 or more is not seen.
        for (int id = 1; id < 100; id++) {
            JSONObject call = stats.optJSONObject(String.valueOf(id));
            // A null action keeps every call; put adds the id to the stored object and returns it,
            // so ids can be matched against the user and session fields of other calls.
            if (call != null && (action == null || action.equals(call.getString("action")))) calls.add(call.put("id", String.valueOf(id)));
        }
        return calls;
    }

    /** Starts the app from its launcher screen, waiting on it as the user does, and returns the screen it then opens. */
    private Intent launch() throws Exception {
        final SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        final Intent[] next = new Intent[1];
        // Polls until the splash screen has started its next activity; the one-element array
        // carries that intent out of the lambda.
        waitUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void launchOpensASessionThatCountsTheModulesAndPagesOpened() throws Exception {
        // launch() runs first, so the splash screen has finished before the main screen is built
        // from the intent it started.
        RainbowActivity main = Robolectric.buildActivity(RainbowActivity.class, launch()).setup().get();
        // The id of the first newUser call is the user that every later call carrying a user must
        // name.
        JSONObject user = stats("newUser").get(0);
        assertEquals("Android", user.getString("platforme"));
        assertEquals("jeton-demo", user.getString("token"));
        // Runs pending main-thread work so the grid has its child views before one is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = main.findViewById(R.id.icon_grid_menu_grid);
        // Clicks position 1 of the module grid; the module it opens is the one whose name must
        // arrive as the event name.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent module = shadowOf(main).getNextStartedActivity();
        Robolectric.buildActivity(Class.forName(module.getComponent().getClassName()).asSubclass(Activity.class), module).setup();
        // Two pages (main screen and module) and one event must have been recorded before the
        // checks.
        waitUntil(() -> stats("addPage").size() == 2 && stats("addEvent").size() == 1);

        JSONObject event = stats("addEvent").get(0);
        assertEquals("Lieux", event.getString("eventName"));
        List<String> sessionIds = new ArrayList<>();
        for (JSONObject session : stats("addSession")) sessionIds.add(session.getString("id"));
        // Every recorded call that names a user must name the newUser id, and every call that
        // names a session must name the id of an addSession call.
        for (JSONObject call : stats(null)) {
            if (call.has("user")) assertEquals(call.toString(), user.getString("id"), call.getString("user"));
            if (call.has("session")) assertTrue(call.toString(), sessionIds.contains(call.getString("session")));
        }

        // Launched again: the session goes on
        Robolectric.buildActivity(RainbowActivity.class, launch()).setup();
        // A second launch adds one page but no new addSession call, and changeAppareilData stays
        // at one.
        waitUntil(() -> stats("addPage").size() == 3);
        assertEquals(sessionIds.size(), stats("addSession").size());
        assertEquals(1, stats("changeAppareilData").size());
    }

    @Test
    public void sessionOfALaunchWithoutNetworkIsSentAtTheNextLaunch() throws Exception {
        // Read before stopping so the server can come back where the app still sends its calls.
        int port = new URL(backOffice.getBaseUrl()).getPort();
        backOffice.stop();
        // This launch runs with no server answering.
        Robolectric.buildActivity(SplashScreen.class).setup();

        // Started again later, in a new process, with the back office within reach
        NewProcessApplication.drop(StatsManager.class, "m_statManager");
        backOffice = BackOfficeSupport.start(port, store.getRoot(), new JSONObject());
        launch();
        String user = stats("newUser").get(0).getString("id");
        waitUntil(() -> stats("addSession").size() == 3); // the first launch's, and this one's (twice)
        // Every session, including the one from the launch without network, must carry the user
        // created by this launch.
        for (JSONObject session : stats("addSession")) assertEquals(user, session.getString("user"));
    }

    @Test
    public void statsOfALaunchWithoutNetworkDoNotHoldBackThoseOfTheNextLaunch() throws Exception {
        int port = new URL(backOffice.getBaseUrl()).getPort();
        backOffice.stop();
        Robolectric.buildActivity(SplashScreen.class).setup();
        // Waits for a STATS log entry, so the failed call has happened before the server comes
        // back.
        waitUntil(() -> !ShadowLog.getLogsForTag("STATS").isEmpty()); // the new user's call failed

        backOffice = BackOfficeSupport.start(port, store.getRoot(), new JSONObject());
        launch();
        // The newUser call of this launch must reach the server despite the failed one before it.
        waitUntil(() -> stats("newUser").size() == 1);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void queuedCallAnsweredInvalidSessionOrUserLeavesTheOtherQueuedCalls() throws Exception {
        StatsManager manager = StatsManager.getStatManager(RuntimeEnvironment.getApplication());
        // The queue is private; reflection reaches it so the test can add calls and see what the
        // manager removes.
        Field field = StatsManager.class.getDeclaredField("asynchronousFailRequest");
        field.setAccessible(true);
        List<StatsManagerRequestDetails> queue = (List<StatsManagerRequestDetails>) field.get(manager);
        String url = backOffice.getBaseUrl() + "/stats/SessionManagement.php?action=addPage&session=3&token=jeton-demo&user=" + manager.getIdUser();
        // A queued addEvent call that is not the one answered with an error; it must stay queued.
        StatsManagerRequestDetails other = new StatsManagerRequestDetails(url.replace("addPage", "addEvent&eventName=Lieux"), 3);
        queue.add(other);
        // For each error message, a retried addPage call is put at the front of the queue and
        // answered with that error; only other may remain afterwards.
        for (String error : new String[] { "Invalid session id", "Invalid user id" }) {
            StatsManagerRequestDetails retried = new StatsManagerRequestDetails(url, 4);
            queue.add(0, retried);
            retried.setFailedRequest(true); // as sent again by the manager
            manager.downloadThreadFinished(new JSONObject().put("error_msg", error), retried);
            // The error string is the assertion message, so a failure shows which answer removed
            // the wrong calls.
            assertEquals(error, Arrays.asList(other), queue);
        }
        // After these answers the user in other's URL has been replaced by the idUserOPTIONAL
        // placeholder.
        assertTrue(other.getUrl(), other.getUrl().endsWith("&user=idUserOPTIONAL"));
    }

    @Test
    public void statsTurnedOffInTheAppPreferencesThatRefreshTheSettingsOnLeaving() throws Exception {
        Intent open = new Intent(Intent.ACTION_APPLICATION_PREFERENCES).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Resolves the activity that answers ACTION_APPLICATION_PREFERENCES for this package, as
        // the system would, to check that the manifest routes it to AppPreferences.
        open.setComponent(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(open, 0).getComponentInfo().getComponentName());
        assertEquals(AppPreferences.class.getName(), open.getComponent().getClassName());
        AppSettings loaded = SettingsManager.GetInstance().getMainSettings();
        AppPreferences preferences = Robolectric.buildActivity(AppPreferences.class, open).setup().get();
        // Compared by reference: the settings object must have been replaced, not only changed.
        waitUntil(() -> SettingsManager.GetInstance().getMainSettings() != loaded); // refreshed as the app came to the foreground
        ListView list = preferences.getListView();
        // Clicks the first preference row through the view its adapter gives; the check below then
        // requires canChangeToken to be true.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(preferences).getBoolean("canChangeToken", false));

        // Leaving downloads the settings again (SettingsURL: the stand-in's settings.json)
        BackOfficeSupport.loadSettings(backOffice, new JSONObject().put("EventTitle", "Ancien titre"));
        preferences.onBackPressed();
        // The event name must become this value once the settings are downloaded again after
        // leaving.
        waitUntil(() -> SettingsManager.GetInstance().getMainSettings().getEventName().equals("Journées de démonstration"));

        Robolectric.buildActivity(SplashScreen.class).setup();
        // Waits for the launch to reach the server, seen as one stored push record.
        waitUntil(() -> BackOfficeSupport.stored(store.getRoot(), "pushs").length() == 1);
        // Extra time and an idle main looper give late stats calls the chance to arrive; none may
        // have been recorded.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, stats(null).size());
    }
}
