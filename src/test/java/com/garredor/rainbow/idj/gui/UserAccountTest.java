/*
 * Drives the user screens under Robolectric against a local back office that each test starts from
 * a fresh copy of the stub data. Because of that copy, a test can add approvals and read back the
 * state the back office records. Helpers simulate a new process by dropping the UserManager
 * singleton, log in through the connect screen, and force the registered-users-only option by
 * loading patched settings. The tests cover a registration waiting for approval, wrong and right
 * passwords, deleting the account, a password reset by mail, a network failure, and a user deleted
 * on the back office.
 */
package com.garredor.rainbow.idj.gui;

import static com.garredor.rainbow.idj.BackOfficeSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.api.tools.FileTools;
import com.garredor.rainbow.api.user_management.UserManager;
import com.garredor.rainbow.idj.BackOfficeSupport;
import com.garredor.rainbow.idj.NewProcessApplication;
import com.garredor.rainbow.idj.R;
import com.garredor.rainbow.idj.Tools;
import com.garredor.rainbow.idj.gui.UserManagement.UserAccountActivity;
import com.garredor.rainbow.idj.gui.UserManagement.UserConnectActivity;
import com.garredor.rainbow.idj.gui.UserManagement.UserGatekeeperActivity;

import org.json.JSONArray;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Scanner;

import backoffice.BackOffice;

/** User accounts: registration, approval and login (connect screen, gatekeeper), the account screen. */
@RunWith(RobolectricTestRunner.class)
public class UserAccountTest {

    /**
     * Tests wait for this item to appear in the drawer as the sign that a stored user was
     * validated. They also check that it is absent once no user is stored.
     */
    private static final int MENU_ACTION_ACCOUNT = 1003; // RainbowActivity's drawer item

    /**
     * Gives each test fresh data and store folders, deleted after the test, so approvals written
     * in one test never reach another.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private BackOffice backOffice;
    /**
     * data holds the back office's input files, which a test may add to (approvals.json); store
     * holds what the back office writes, read back through state.json.
     */
    private File data, store;

    /** The app's process ends: the next start keeps only the stored preferences. */
    static void restartApp() throws Exception {
        // Only UserManager's s_instance is named here. The tests rely on settings loaded before a
        // restart still applying after it, as in
        // userRemovedFromTheBackOfficeMustRegisterAgainAtTheNextStart.
        NewProcessApplication.drop(UserManager.class, "s_instance");
    }

    /** Logs in on the connect screen that this intent opens (null: the screen alone); it finishes with RESULT_OK. */
    static void logIn(Intent connect, String email, String password) throws Exception {
        // setup() runs create, start and resume, so the views exist before the fields are filled;
        // with a null intent Robolectric builds a default one.
        UserConnectActivity screen = Robolectric.buildActivity(UserConnectActivity.class, connect).setup().get();
        ((EditText) screen.findViewById(R.id.user_connect_tf_email)).setText(email);
        // The first submit sends only the email; the password field stays hidden until the back
        // office's answer arrives.
        screen.findViewById(R.id.user_connect_submit_button).performClick();
        // The field shows only for a user the back office already treats as approved, so this
        // helper works only for such users.
        final EditText field = screen.findViewById(R.id.user_connect_tf_password);
        waitUntil(() -> field.getVisibility() == View.VISIBLE); // an approved user: POST /users answers status 2
        field.setText(password);
        // The second submit checks the password; finishing with RESULT_OK is the success signal
        // every caller relies on before going on.
        screen.findViewById(R.id.user_connect_submit_button).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Before
    public void startBackOffice() throws Exception {
        data = folder.newFolder("data"); // a copy, so that a test can approve users
        store = folder.newFolder("store");
        // A relative path resolves against the working directory, so the tests must run from the
        // module root.
        Path from = new File("stubs/backoffice/data").toPath();
        // Files.walk lists the root first and each directory before its contents, so Files.copy
        // creates every directory before files are copied into it; the root is skipped because
        // data already exists.
        for (Path p : (Iterable<Path>) Files.walk(from)::iterator)
            if (!p.equals(from)) Files.copy(p, data.toPath().resolve(from.relativize(p).toString()));
        // The back office reads from data and writes its state under store, which backOfficeState
        // reads back.
        backOffice = BackOfficeSupport.start(data, store);
    }

    @After
    public void stopBackOffice() throws Exception {
        // Runs after every test, pass or fail, so the next test can start its own back office.
        BackOfficeSupport.stop(backOffice);
    }

    private JSONObject backOfficeState() throws Exception {
        // Reads the file afresh on each call, so polling it sees later writes; Files.readAllBytes
        // throws if state.json does not exist yet.
        return new JSONObject(new String(Files.readAllBytes(new File(store, "state.json").toPath()), "UTF-8"));
    }

    private static RainbowActivity mainScreen() {
        RainbowActivity main = Robolectric.buildActivity(RainbowActivity.class).setup().get();
        // Idling runs work posted during startup, such as starting the gatekeeper, before the
        // caller looks at the started activities.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private void requireRegisteredUsers() throws Exception {
        BackOfficeSupport.waitForSettingsDownloads(); // so that no refresh started earlier replaces these settings
        // Fetches the settings the back office serves; the \A delimiter makes the Scanner return
        // the whole stream as a single token.
        JSONArray settings = new JSONArray(new Scanner(new URL(backOffice.getBaseUrl() + "/settings.json").openStream(), "UTF-8").useDelimiter("\\A").next());
        // Only the first settings object's Options gets the flag.
        settings.getJSONObject(0).getJSONObject("Options").put("OPTION_REGISTERED_USERS_ONLY", true);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "users-settings.json");
        FileTools.writeStringToFile(settings.toString(), file);
        // Loading from a file in the cache folder makes the app use the patched settings as if it
        // had downloaded them.
        SettingsManager.GetInstance().loadSettingsFromFile(file);
    }

    @Test
    public void registeredUserWaitsForApprovalThenLogsInToTheMainScreen() throws Exception {
        // This must come before mainScreen, so the main screen already sees the option and, with
        // no stored user, starts the gatekeeper.
        requireRegisteredUsers();
        Intent gate = shadowOf(mainScreen()).getNextStartedActivity();
        assertEquals(UserGatekeeperActivity.class.getName(), gate.getComponent().getClassName());

        // The controller is kept so the screen can be paused and resumed after the approval.
        ActivityController<UserGatekeeperActivity> controller = Robolectric.buildActivity(UserGatekeeperActivity.class, gate).setup();
        final UserGatekeeperActivity screen = controller.get();
        final TextView title = screen.findViewById(R.id.user_connect_label_title);
        // The title tells which stage the screen is in: arrival, then waiting, then login.
        assertEquals(screen.getString(R.string.user_register_arrival_title), title.getText().toString());
        ((EditText) screen.findViewById(R.id.user_connect_tf_email)).setText("eve@example.org");
        ((EditText) screen.findViewById(R.id.user_connect_tf_firstname)).setText("Ève");
        ((EditText) screen.findViewById(R.id.user_connect_tf_lastname)).setText("Martin");
        // Registers with an email and names only, without a password.
        screen.findViewById(R.id.user_connect_submit_button).performClick();
        // The POST answer arrives in the background, so the test polls until the title switches to
        // waiting.
        waitUntil(() -> title.getText().toString().equals(screen.getString(R.string.user_register_waiting_title)));
        // While waiting there is nothing to submit, so the button is gone.
        assertEquals(View.GONE, screen.findViewById(R.id.user_connect_submit_button).getVisibility());
        // Users in the recorded state are keyed by id as a string; this checks that the id
        // UserManager stored is the one the back office created, and that the accented first name
        // arrived intact.
        assertEquals("Ève", backOfficeState().getJSONObject("users").getJSONObject(String.valueOf(UserManager.Get(screen).getCurrentUserId())).getString("firstname"));

        // The back office approves the user; back on the screen, the app fetches the user again
        Files.write(new File(data, "approvals.json").toPath(), "[{\"email\":\"eve@example.org\",\"password\":\"secret\"}]".getBytes("UTF-8"));
        // Pausing then resuming stands for coming back to the screen; the password field shows
        // only once the user fetched afterwards is approved.
        controller.pause().resume();
        final EditText password = screen.findViewById(R.id.user_connect_tf_password);
        waitUntil(() -> password.getVisibility() == View.VISIBLE);
        assertEquals(screen.getString(R.string.user_login_title), title.getText().toString());

        password.setText("wrong");
        screen.findViewById(R.id.user_connect_submit_button).performClick();
        // The error is asserted right after the click with no wait, so the wrong password is
        // rejected synchronously.
        assertEquals(screen.getString(R.string.user_account_password_invalid), ((TextView) screen.findViewById(R.id.user_connect_label_error)).getText().toString());
        // A failed login starts nothing.
        assertNull(shadowOf(screen).getNextStartedActivity());

        password.setText("secret");
        screen.findViewById(R.id.user_connect_submit_button).performClick();
        // On success the gatekeeper starts RainbowActivity itself, unlike the connect screen in
        // logIn, which finishes with a result.
        assertEquals(RainbowActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void accountScreenShowsTheUserAndDeletesTheAccount() throws Exception {
        // A null intent opens the plain connect screen; the demo user must already be approved in
        // the stub data.
        logIn(null, "demo@example.org", "demo");
        restartApp(); // the stored user is fetched again (GET /users/{id}) and found valid
        RainbowActivity main = mainScreen();
        final NavigationView drawer = main.findViewById(R.id.navigation_view);
        // Validating the stored user happens in the background; the account item appears only
        // after it succeeds.
        waitUntil(() -> drawer.getMenu().findItem(MENU_ACTION_ACCOUNT) != null);
        main.showActionMenu(null);
        // performIdentifierAction fires the item as a tap would.
        drawer.getMenu().performIdentifierAction(MENU_ACTION_ACCOUNT, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(UserAccountActivity.class.getName(), intent.getComponent().getClassName());

        UserAccountActivity account = Robolectric.buildActivity(UserAccountActivity.class, intent).setup().get();
        assertEquals("demo@example.org", ((EditText) account.findViewById(R.id.user_connect_tf_email)).getText().toString());
        // Built while the account screen's current user id is still the logged-in one, before the
        // deletion.
        final URL user = new URL(backOffice.getBaseUrl() + BackOffice.API_PATH + "/users/" + UserManager.Get(account).getCurrentUserId());
        account.findViewById(R.id.user_account_delete_account_button).performClick();
        assertTrue(account.isFinishing());
        // The deletion completes in the background after the screen finishes, so the test polls
        // until the back office answers 404 for that user.
        waitUntil(() -> ((HttpURLConnection) user.openConnection()).getResponseCode() == 404);

        // Next start: no stored user, no account item
        restartApp();
        RainbowActivity again = mainScreen();
        // An id of zero or below means no stored user.
        assertTrue(UserManager.Get(again).getCurrentUserId() <= 0);
        assertNull(((NavigationView) again.findViewById(R.id.navigation_view)).getMenu().findItem(MENU_ACTION_ACCOUNT));
    }

    @Test
    public void passwordResetMailsANewPasswordToLogInWith() throws Exception {
        logIn(null, "demo@example.org", "demo");
        // Without an intent the account screen works on the stored, logged-in user.
        UserAccountActivity account = Robolectric.buildActivity(UserAccountActivity.class).setup().get();
        account.findViewById(R.id.user_connect_reset_password_button).performClick();
        // The toast is asserted at once, before the mail exists in the back office state.
        assertEquals(account.getString(R.string.user_account_password_reset_confirmation), ShadowToast.getTextOfLatestToast());
        // Polls until the back office has recorded a mail.
        waitUntil(() -> backOfficeState().has("mails"));
        JSONObject mails = backOfficeState().getJSONObject("mails");
        // Takes the text of the first mail under mails; only one is expected.
        String mail = mails.getJSONObject(mails.keys().next()).getString("text");

        // Next start: the stored password no longer matches, the connect screen asks for the new one
        restartApp();
        UserConnectActivity screen = Robolectric.buildActivity(UserConnectActivity.class).setup().get();
        final EditText password = screen.findViewById(R.id.user_connect_tf_password);
        // Takes the last space-separated word: for the text "a b c", lastIndexOf gives 3, plus one
        // gives 4, and the result is "c". With no space the index is -1 + 1 = 0 and the whole text
        // is taken.
        final String mailed = mail.substring(mail.lastIndexOf(' ') + 1);
        // once the user fetched again holds the new password
        waitUntil(() -> password.getVisibility() == View.VISIBLE && UserManager.Get(screen).getUser() != null
                && Tools.getMD5FromString(mailed).equals(UserManager.Get(screen).getUser().getMD5Password()));
        password.setText(mailed);
        screen.findViewById(R.id.user_connect_submit_button).performClick();
        // The new password is accepted.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void networkErrorLeavesTheFormEditable() throws Exception {
        // The back office stops before the screen opens, so the submit's request fails.
        backOffice.stop();
        UserConnectActivity screen = Robolectric.buildActivity(UserConnectActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.user_connect_tf_email)).setText("eve@example.org");
        screen.findViewById(R.id.user_connect_submit_button).performClick();
        final TextView error = screen.findViewById(R.id.user_connect_label_error);
        // The failure arrives asynchronously, so the test polls until the error label shows.
        waitUntil(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(screen.getString(R.string.network_error), error.getText().toString());
        // After the error the email field and the submit button stay usable for another try.
        assertTrue(screen.findViewById(R.id.user_connect_tf_email).isEnabled());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.user_connect_submit_button).getVisibility());
    }

    @Test
    public void userRemovedFromTheBackOfficeMustRegisterAgainAtTheNextStart() throws Exception {
        // Logs in first so a user is stored, then turns on registered-users-only.
        logIn(null, "demo@example.org", "demo");
        requireRegisteredUsers();
        restartApp();
        RainbowActivity valid = mainScreen(); // a stored, valid user: no gatekeeper
        final NavigationView drawer = valid.findViewById(R.id.navigation_view);
        waitUntil(() -> drawer.getMenu().findItem(MENU_ACTION_ACCOUNT) != null);
        // With a valid stored user, no gatekeeper is started.
        assertNull(shadowOf(valid).getNextStartedActivity());
        HttpURLConnection delete = (HttpURLConnection) new URL(backOffice.getBaseUrl() + BackOffice.API_PATH + "/users/" + UserManager.Get(valid).getCurrentUserId()).openConnection();
        delete.setRequestMethod("DELETE");
        // Deletes the user directly through the API, without the app.
        assertEquals(200, delete.getResponseCode());

        restartApp(); // GET /users/{id} answers 404: the user is disconnected
        final RainbowActivity main = mainScreen();
        // The 404 is handled in the background, so the test polls until the current user id is
        // cleared.
        waitUntil(() -> UserManager.Get(main).getCurrentUserId() <= 0);
        // With no user left and the option on, the main screen sends the user to the gatekeeper.
        assertEquals(UserGatekeeperActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
