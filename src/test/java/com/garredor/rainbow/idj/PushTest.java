/*
 * Tests push messages against a back office that stores what it receives in a temporary folder,
 * one folder per test. The registration test starts the launcher screen twice and polls the stored
 * "pushs" records until each start has added one. The message tests send the receive broadcast
 * addressed to the app's package, idle the main looper so the receiver runs, then read the posted
 * notification and the intent its PendingIntent holds. The link test then opens the launcher
 * screen with that intent and follows the activities it starts.
 */
package com.garredor.rainbow.idj;

import static com.garredor.rainbow.idj.BackOfficeSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.idj.gui.RainbowActivity;
import com.garredor.rainbow.idj.gui.SplashScreen;
import com.garredor.rainbow.idj.gui.section.ElementActivity;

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

import java.util.Iterator;
import java.util.List;

import backoffice.BackOffice;

/** Push: registration from the launcher screen, and a received message opening its link from its notification. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * A fresh folder for each test, deleted afterwards, so stored records never carry over between
     * tests.
     */
    @Rule public TemporaryFolder store = new TemporaryFolder();
    private BackOffice backOffice;

    @Before
    public void startBackOffice() throws Exception {
        // The back office keeps its records under the folder's root, where stored() reads them
        // back.
        backOffice = BackOfficeSupport.start(0, store.getRoot(), new JSONObject());
    }

    @After
    public void stopBackOffice() throws Exception {
        BackOfficeSupport.stop(backOffice);
    }

    @Test
    public void registrationIdReachesTheBackOfficeOnEachStart() throws Exception {
        // Registration and the upload happen off the main thread, so the test polls the stored
        // records instead of checking right away.
        Robolectric.buildActivity(SplashScreen.class).setup();
        waitUntil(() -> BackOfficeSupport.stored(store.getRoot(), "pushs").length() == 1);
        // The id the app stored in its preferences must also be the device token in the user
        // settings.
        String id = Tools.getPreferenceValueForKey("GCM_REGISTRATION_ID", RuntimeEnvironment.getApplication());
        assertEquals(id, SettingsManager.GetInstance().getUserSettings().getPushDeviceToken());

        // The next start sends the stored id again, without registering anew
        Robolectric.buildActivity(SplashScreen.class).setup();
        // The second start adds a second record, bringing the count to two.
        waitUntil(() -> BackOfficeSupport.stored(store.getRoot(), "pushs").length() == 2);
        JSONObject pushs = BackOfficeSupport.stored(store.getRoot(), "pushs");
        // Every record carries the same token, the same device type and application id 1.
        for (Iterator<String> k = pushs.keys(); k.hasNext(); ) {
            JSONObject push = pushs.getJSONObject(k.next());
            assertEquals(id, push.getString("tokenDevice"));
            assertEquals("android_GCM", push.getString("deviceType"));
            assertEquals(1, push.getInt("application_id"));
        }
    }

    @Test
    public void receivedMessageIsNotifiedAndItsNotificationOpensTheLink() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // setPackage limits delivery to this app's receivers; the message has an alert text and an
        // internal link to element 202.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("alert", "Le concert commence")
                .putExtra("internalLink", "http://internal-links.example/internalLink.php?elementId=202&elementType=0"));
        // Lets the receiver run and post its notification before the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Le concert commence", shadowOf(shown.get(0)).getContentText());
        // getSavedIntent returns the intent wrapped in the notification's PendingIntent; it
        // targets the launcher screen, not the element screen.
        Intent opened = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(SplashScreen.class.getName(), opened.getComponent().getClassName());

        // The launcher screen opens the link, and goes on to the main screen when the user comes back
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class, opened).setup();
        long now = SystemClock.uptimeMillis();
        // A single touch-down at the origin, with equal down and event times, handed straight to
        // the launcher screen.
        splash.get().onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // A one-element array lets the lambda store what it found, since a lambda may capture only
        // effectively final locals.
        final Intent[] next = new Intent[1];
        // Each call to getNextStartedActivity removes an intent from the shadow's queue, so
        // polling stops at the first activity started.
        waitUntil(() -> (next[0] = shadowOf(splash.get()).getNextStartedActivity()) != null);
        assertEquals(ElementActivity.class.getName(), next[0].getComponent().getClassName());
        // The element id comes from the elementId value in the link.
        assertEquals("202", next[0].getStringExtra("ElementID"));
        // Stopping and then resuming the launcher screen acts as the user coming back from the
        // element screen.
        splash.pause().stop().restart().start().resume();
        assertEquals(RainbowActivity.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void messageWithoutALinkIsNotifiedAndOpensTheApp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // This time there is no internalLink extra.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("alert", "Bienvenue au salon"));
        shadowOf(Looper.getMainLooper()).idle();

        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Bienvenue au salon", shadowOf(shown.get(0)).getContentText());
        // Without a link, the notification still opens the launcher screen.
        assertEquals(SplashScreen.class.getName(), shadowOf(shown.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
