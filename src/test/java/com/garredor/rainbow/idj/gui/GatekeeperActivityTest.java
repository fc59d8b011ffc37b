/*
 * Drives the launcher into the code gate and the access-request form, against a local back office
 * that serves settings holding a master password. The back office listens on the port of the
 * access-request URL and keeps its data in a temporary folder that is new for each test. It is
 * started before each test and stopped after, and the second test also stops and restarts it
 * mid-test. Each test first goes through SplashScreen, which must hand over to GatekeeperActivity,
 * and then works the gate's fields directly.
 */
package com.garredor.rainbow.idj.gui;

import static com.garredor.rainbow.idj.BackOfficeSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.garredor.rainbow.idj.BackOfficeSupport;
import com.garredor.rainbow.idj.R;
import com.garredor.rainbow.idj.model.datatypes.RB_DataType;
import com.garredor.rainbow.idj.model.retriever.APIManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;

import backoffice.BackOffice;

/** The access gate: SplashScreen → GatekeeperActivity when a master password is set, its code field and access request. */
@RunWith(RobolectricTestRunner.class)
public class GatekeeperActivityTest {

    @Rule public TemporaryFolder store = new TemporaryFolder();
    private BackOffice backOffice;

    /** The stand-in on the port of backofficeapi.xml's access-request path; settings with a master password, and no live copy to replace them. */
    private void startBackOffice() throws Exception {
        // The port comes from the access-request URL, so the app's requests reach this server;
        // java.net.URL gives -1 if that URL names no port.
        int port = new URL(APIManager.getInstance().getPathForDataType(RB_DataType.RB_DataTypeRequestCode)).getPort();
        // The folder root is where the back office keeps what it receives; the second test reads
        // the stored requests back from it.
        backOffice = BackOfficeSupport.start(port, store.getRoot(), new JSONObject().put("MasterPassword", "Sesame").put("SettingsURL", ""));
    }

    @Before
    public void setUp() throws Exception {
        // Each test begins with a reachable back office; the access-request test relies on this
        // before it takes it down.
        startBackOffice();
    }

    @After
    public void stopBackOffice() throws Exception {
        // Stops whichever instance the field holds last, which in the access-request test is the
        // one restarted mid-test.
        BackOfficeSupport.stop(backOffice);
    }

    /** Starts the launcher screen, skips its wait with a touch and returns the screen it opens. */
    private static Intent fromSplashScreen() throws Exception {
        final SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (0, 0) ends the splash wait early instead of sleeping through
        // it.
        splash.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // A one-element array lets the lambda below store the intent, since a lambda can only
        // capture effectively final locals.
        final Intent[] next = new Intent[1];
        // Polls until the splash has started its next screen; getNextStartedActivity consumes the
        // intent, so it is kept for the caller.
        waitUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        assertTrue(splash.isFinishing());
        return next[0];
    }

    @Test
    public void rightCodeOpensTheMainScreenAndIsNotAskedAgain() throws Exception {
        Intent gate = fromSplashScreen();
        assertEquals(GatekeeperActivity.class.getName(), gate.getComponent().getClassName());
        GatekeeperActivity activity = Robolectric.buildActivity(GatekeeperActivity.class, gate).setup().get();
        EditText code = activity.findViewById(R.id.gatekeeper_input_code);

        code.setText("Sesam"); // too short to be judged
        assertEquals(View.GONE, activity.findViewById(R.id.gatekeeper_label_code_error).getVisibility());
        // Six characters are judged: this wrong code shows the error label, empties the field and
        // opens nothing.
        code.setText("Sesamo");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gatekeeper_label_code_error).getVisibility());
        assertEquals("", code.getText().toString());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // The lowercase code is accepted although the stored password is "Sesame".
        code.setText("sesame");
        assertEquals(RainbowActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A second pass through the launcher skips the gate, so acceptance of the code has been
        // kept.
        assertEquals(RainbowActivity.class.getName(), fromSplashScreen().getComponent().getClassName());
    }

    @Test
    public void accessRequestReachesTheBackOffice() throws Exception {
        Intent gate = fromSplashScreen();
        assertEquals(GatekeeperActivity.class.getName(), gate.getComponent().getClassName());
        final GatekeeperActivity activity = Robolectric.buildActivity(GatekeeperActivity.class, gate).setup().get();
        EditText name = activity.findViewById(R.id.gatekeeper_input_register_name);
        EditText email = activity.findViewById(R.id.gatekeeper_input_register_email);
        // The send button is found as the view right after the email field in the same parent.
        View button = ((ViewGroup) email.getParent()).getChildAt(((ViewGroup) email.getParent()).indexOfChild(email) + 1);

        button.performClick(); // empty fields: the name field shows the error, nothing is sent
        assertEquals(activity.getString(R.string.gatekeeper_name_error), name.getError().toString());
        email.setText("eloise@example.org");
        button.performClick(); // the name is still empty: nothing is sent
        assertEquals("", name.getText().toString());
        name.setText("Éloïse Martin");
        backOffice.stop(); // out of reach: the request fails, the form can be sent again
        button.performClick();
        // The request is sent off the main thread, so the test polls until a toast appears.
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.gatekeeper_register_request_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(name.isEnabled() && email.isEnabled());

        startBackOffice();
        // Clears the failure toast so the wait below only ends on the new result.
        ShadowToast.reset();
        button.performClick();
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.gatekeeper_register_request_confirmed), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.gatekeeper_progress_bar).getVisibility());
        JSONObject requests = BackOfficeSupport.stored(store.getRoot(), "requests");
        // Exactly one stored request means the attempt made while the back office was down left
        // nothing behind.
        assertEquals(1, requests.length());
        // With a single entry, the first key is the only one.
        JSONObject request = requests.getJSONObject(requests.keys().next());
        assertEquals("eloise@example.org", request.getString("email"));
        assertTrue(request.getString("message").contains("Éloïse Martin"));
    }
}
