/*
 * Tests the upload form reached from an album or a list module against a BackOffice server. The
 * server reads seed data from the stubs folder and writes its state to state.json in a temporary
 * store folder. uploadForm builds a module's screen from the current settings, taps the last child
 * of its upload area and builds the ElementUploadActivity it starts for a result. Tests then fill
 * the form, give positions through the shadow LocationManager and hand results back with
 * receiveResult, since Robolectric records started activities without running them. Outcomes are
 * checked on ElementUploadResultActivity's title and in the records the server stored.
 */
package com.garredor.rainbow.idj.gui;

import static com.garredor.rainbow.idj.BackOfficeSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.idj.BackOfficeSupport;
import com.garredor.rainbow.idj.Constantes;
import com.garredor.rainbow.idj.R;
import com.garredor.rainbow.idj.gui.UserManagement.UserConnectActivity;
import com.garredor.rainbow.idj.gui.customActivities.ElementUploadActivity;
import com.garredor.rainbow.idj.gui.customActivities.ElementUploadFragment;
import com.garredor.rainbow.idj.gui.customActivities.ElementUploadResultActivity;
import com.garredor.rainbow.idj.gui.customActivities.ElementUploadResultActivityFragment;
import com.garredor.rainbow.idj.model.modules.ModuleWrapper;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

import backoffice.BackOffice;

/** Uploads from an album or a list that takes them: the form, the user check, the upload and its outcome. */
@RunWith(RobolectricTestRunner.class)
public class ElementUploadTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private BackOffice backOffice;
    /**
     * Folder where the server writes state.json; records() reads it, and a restarted server reuses
     * it, so earlier records remain.
     */
    private File store;

    @Before
    public void startBackOffice() throws Exception {
        store = folder.newFolder("store");
        // Seed data comes from stubs/backoffice/data; records the server writes go to store.
        backOffice = BackOfficeSupport.start(new File("stubs/backoffice/data"), store);
    }

    @After
    public void stopBackOffice() throws Exception {
        BackOfficeSupport.stop(backOffice);
        // The form reads this static field, so clearing it keeps one test's picture from reaching
        // the next.
        ElementUploadFragment.TEST_IMAGE_URI = null;
    }

    /** Opens a module's screen and taps the upload button (last view of the area shown for uploads): the upload form. */
    private static ActivityController<ElementUploadActivity> uploadForm(int module, int uploadArea) throws Exception {
        // module is an index into the current settings' module list; prepareIntent gives the
        // intent for that module's screen.
        ModuleWrapper wrapper = new ModuleWrapper(SettingsManager.GetInstance().getCurrentSettings().getModuleAtIndex(module));
        Intent intent = wrapper.prepareIntent(RuntimeEnvironment.getApplication());
        Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        final ViewGroup area = screen.findViewById(uploadArea);
        // Waits until the area is on screen before tapping its button.
        waitUntil(area::isShown);
        // The upload button is taken as the area's last child, so any view added after it would
        // change what is tapped.
        area.getChildAt(area.getChildCount() - 1).performClick();
        Intent upload = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(ElementUploadActivity.class.getName(), upload.getComponent().getClassName());
        // The form was started for a result and is built here from that intent; the controller is
        // returned for tests that drive its lifecycle.
        return Robolectric.buildActivity(ElementUploadActivity.class, upload).setup();
    }

    private static ElementUploadActivity openUploadForm(int module, int uploadArea) throws Exception {
        return uploadForm(module, uploadArea).get();
    }

    /** A user's list contribution, titled, rules accepted, to be sent with its position. */
    private static ElementUploadActivity contributionWithPosition(ElementUploadActivity upload) {
        // Adds a ticked position checkbox to the news form's title and accepted rules.
        newsFormReadyToSend(upload);
        ((CheckBox) upload.findViewById(R.id.element_upload_geoloc_checkbox)).setChecked(true);
        return upload;
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    private static void submit(ElementUploadActivity upload) {
        upload.findViewById(R.id.btn_send_element).performClick();
        // Runs the main-thread work queued by the click, so whatever it starts can be checked at
        // once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A user's news (module "Actualités") with its title and the rules accepted. */
    private static ElementUploadActivity newsFormReadyToSend(ElementUploadActivity upload) {
        ((EditText) upload.findViewById(R.id.element_upload_title_tf)).setText("Ma nouvelle");
        // A click toggles the checkbox, so calling this twice on one form would leave the rules
        // unaccepted.
        upload.findViewById(R.id.checkBox_accepts_rule).performClick();
        return upload;
    }

    /**
     * Returns the first record in the key order of the JSON object; used where the table holds a
     * single record.
     */
    private JSONObject stored(String table) throws Exception {
        JSONObject records = records(table);
        return records.getJSONObject(records.keys().next());
    }

    private JSONObject records(String table) throws Exception {
        // Read from disk on each call, so it reflects what the server has written so far.
        return new JSONObject(new String(Files.readAllBytes(new File(store, "state.json").toPath()), "UTF-8")).getJSONObject(table);
    }

    @Test
    public void photoWithItsPositionIsUploadedIntoTheAlbum() throws Exception {
        // Module 9 with R.id.toolbar as the area: the upload button is the toolbar's last child.
        final ElementUploadActivity upload = openUploadForm(9, R.id.toolbar); // "Photos", an album that takes uploads
        final View submit = upload.findViewById(R.id.btn_send_element);
        assertFalse(submit.isEnabled()); // an album needs a photo
        // With TEST_IMAGE_URI set, tapping the preview loads this URL as the photo; when it is
        // null a chooser dialog appears instead, as the unreadable-picture test relies on.
        ElementUploadFragment.TEST_IMAGE_URI = Uri.parse(backOffice.getBaseUrl() + "/RessourcesManagement/photos/photo1001-p1001.png");
        upload.findViewById(R.id.img_photo_preview).performClick();
        // Submit turns on once the photo is loaded.
        waitUntil(submit::isEnabled);
        ((EditText) upload.findViewById(R.id.element_upload_title_tf)).setText("Mon stand");
        ((EditText) upload.findViewById(R.id.element_upload_description_tf)).setText("Vu du balcon");
        ((CheckBox) upload.findViewById(R.id.element_upload_geoloc_checkbox)).setChecked(true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.76);
        here.setLongitude(4.83);
        // The device's position is set before submit, so the form has a location to send.
        shadowOf((LocationManager) upload.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here); // the device's position

        submit.performClick(); // no user yet: the connect screen first
        Intent connect = shadowOf(upload).getNextStartedActivityForResult().intent;
        assertEquals(UserConnectActivity.class.getName(), connect.getComponent().getClassName());
        UserAccountTest.logIn(connect, "demo@example.org", "demo");
        // Returning RESULT_OK from the connect screen lets the form go on and start the result
        // screen.
        shadowOf(upload).receiveResult(connect, Activity.RESULT_OK, null);

        Intent resultIntent = shadowOf(upload).getNextStartedActivityForResult().intent;
        assertEquals(ElementUploadResultActivity.class.getName(), resultIntent.getComponent().getClassName());
        // The result screen does the upload; it is built from the intent the form started.
        final ElementUploadResultActivity result = Robolectric.buildActivity(ElementUploadResultActivity.class, resultIntent).setup().get();
        final TextView title = result.findViewById(R.id.element_upload_title);
        waitUntil(() -> title.getText().toString().equals(result.getString(R.string.element_upload_send_result_success_title)));
        assertEquals(result.getString(R.string.element_upload_send_result_success_message), ((TextView) result.findViewById(R.id.element_upload_description)).getText().toString());

        // The server holds one location, one element and one user record; the checks tie the
        // element to its parent, to that location's id and to that user's id.
        JSONObject location = stored("locations"), element = stored("elements");
        assertEquals("45.76", location.getString("latitude"));
        assertEquals(1000, element.getInt("parent"));
        assertEquals("Mon stand", element.getString("title"));
        assertEquals(location.getInt("id"), element.getInt("location"));
        assertEquals(stored("users").getInt("id"), element.getInt("user"));
        // The photo the form saved to app-private storage; the element's icon URL must serve
        // exactly these bytes.
        byte[] photo = Files.readAllBytes(upload.getFileStreamPath("image_file_name.jpg").toPath());
        File served = folder.newFile();
        // REPLACE_EXISTING is needed because newFile already created the target file.
        Files.copy(new URL(element.getString("icon")).openStream(), served.toPath(), StandardCopyOption.REPLACE_EXISTING);
        assertArrayEquals(photo, Files.readAllBytes(served.toPath())); // the photo, served back

        result.findViewById(R.id.element_upload_close_button).performClick();
        // Closing after success sets RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(result).getResultCode());
        // Handed back to the form by hand; the form then shows the photo success toast and
        // finishes.
        shadowOf(upload).receiveResult(resultIntent, Activity.RESULT_OK, null);
        assertEquals(upload.getString(R.string.photo_upload_send_result_success_message), ShadowToast.getTextOfLatestToast());
        assertTrue(upload.isFinishing());
    }

    @Test
    public void listContributionNeedsATitleAndTheAcceptedRules() throws Exception {
        // Module 2, whose list contribute area holds the upload button; its form shows the rules.
        ElementUploadActivity upload = openUploadForm(2, R.id.list_contribute_area); // "Actualités", with rules
        View submit = upload.findViewById(R.id.btn_send_element);
        assertEquals(View.VISIBLE, upload.findViewById(R.id.upload_rules_area).getVisibility());
        assertFalse(submit.isEnabled());
        ((EditText) upload.findViewById(R.id.element_upload_title_tf)).setText("Ma nouvelle");
        // A title alone is not enough: send needs both a non-empty title and the ticked rules, and
        // emptying the title turns it off again.
        assertFalse(submit.isEnabled());
        upload.findViewById(R.id.checkBox_accepts_rule).performClick();
        assertTrue(submit.isEnabled()); // a list needs no photo
        ((EditText) upload.findViewById(R.id.element_upload_title_tf)).setText("");
        assertFalse(submit.isEnabled());

        upload.findViewById(R.id.display_rules_image).performClick();
        Intent rules = shadowOf(upload).getNextStartedActivity();
        // The rules image opens the site's rules page under the server's base URL, titled with the
        // rules string.
        assertEquals(backOffice.getBaseUrl() + "/site/reglement.html", rules.getStringExtra("urlOrHtmlExtraKey"));
        assertEquals(upload.getString(R.string.upload_photo_rule_title), rules.getStringExtra(Constantes.kPageTitleExtraKey));
        // Exit finishes the form without sending.
        upload.findViewById(R.id.btn_exit_photo).performClick();
        assertTrue(upload.isFinishing());
    }

    @Test
    public void failedUploadIsReportedAndCanBeSentAgain() throws Exception {
        // Logged in beforehand, so submit goes straight to the result screen.
        UserAccountTest.logIn(null, "demo@example.org", "demo");
        ElementUploadActivity upload = newsFormReadyToSend(openUploadForm(2, R.id.list_contribute_area));
        // With the server down, the upload made by the result screen fails.
        backOffice.stop();
        upload.findViewById(R.id.btn_send_element).performClick();
        Intent resultIntent = shadowOf(upload).getNextStartedActivityForResult().intent;
        final ElementUploadResultActivity result = Robolectric.buildActivity(ElementUploadResultActivity.class, resultIntent).setup().get();
        final TextView title = result.findViewById(R.id.element_upload_title);
        waitUntil(() -> title.getText().toString().equals(result.getString(R.string.element_upload_send_result_error_title)));
        result.findViewById(R.id.element_upload_close_button).performClick();
        // Closing after an error sets RESULT_CANCELED, and the form stays open with its fields so
        // it can be sent again.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(result).getResultCode());
        shadowOf(upload).receiveResult(resultIntent, Activity.RESULT_CANCELED, null);
        assertFalse(upload.isFinishing());

        // Restarted over the same store so records() reads this server's state.
        backOffice = BackOfficeSupport.start(new File("stubs/backoffice/data"), store);
        upload.findViewById(R.id.btn_send_element).performClick();
        Intent again = shadowOf(upload).getNextStartedActivityForResult().intent;
        assertEquals(ElementUploadResultActivity.class.getName(), again.getComponent().getClassName());
        final ElementUploadResultActivity second = Robolectric.buildActivity(ElementUploadResultActivity.class, again).setup().get();
        final TextView secondTitle = second.findViewById(R.id.element_upload_title);
        waitUntil(() -> secondTitle.getText().toString().equals(second.getString(R.string.element_upload_send_result_success_title)));
        // The stored element has parent 300, the same parent id the result-screen test sends for
        // this module.
        assertEquals(300, stored("elements").getInt("parent"));
    }

    @Test
    public void positionWithAZeroCoordinateIsNotSentAndLeavingEndsTheWaitForAnother() throws Exception {
        UserAccountTest.logIn(null, "demo@example.org", "demo");
        ActivityController<ElementUploadActivity> form = uploadForm(2, R.id.list_contribute_area);
        ElementUploadActivity upload = contributionWithPosition(form.get());
        ShadowLocationManager device = shadowOf((LocationManager) upload.getSystemService(Context.LOCATION_SERVICE));
        // Latitude 0 with a non-zero longitude: no result screen may be started, so this fix is
        // not used.
        device.simulateLocation(location(0, 4.83));
        submit(upload);
        assertNull(shadowOf(upload).getNextStartedActivityForResult()); // a better position is awaited
        View cancel = upload.findViewById(R.id.btn_exit_photo);
        // While a position is awaited, exit is disabled.
        assertFalse(cancel.isEnabled());

        // Leaving and coming back ends the wait, which turns exit on again; the next fix is then
        // taken by a fresh submit.
        form.pause().stop().restart().start().resume();
        assertTrue(cancel.isEnabled());
        device.simulateLocation(location(45.76, 4.83));
        submit(upload);
        // The result intent carries the later fix, latitude 45.76.
        Location sent = shadowOf(upload).getNextStartedActivityForResult().intent.getParcelableExtra(ElementUploadResultActivityFragment.ELEMENT_TO_UPLOAD_LOCATION_KEY);
        assertEquals(45.76, sent.getLatitude(), 0);
    }

    @Test
    public void positionIsTakenOnceTheUserTurnsLocationOn() throws Exception {
        UserAccountTest.logIn(null, "demo@example.org", "demo");
        ElementUploadActivity upload = contributionWithPosition(openUploadForm(2, R.id.list_contribute_area));
        ShadowLocationManager device = shadowOf((LocationManager) upload.getSystemService(Context.LOCATION_SERVICE));
        // With GPS off, submit starts the location source settings for a result instead of the
        // result screen.
        device.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        submit(upload);
        Intent settings = shadowOf(upload).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());

        // The provider is turned on and a fix set before the settings screen returns, so the form
        // can take the position as soon as it gets the result.
        device.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        device.simulateLocation(location(45.76, 4.83));
        shadowOf(upload).receiveResult(settings, Activity.RESULT_OK, null);
        // Runs the work queued by receiveResult before checking for the result screen.
        shadowOf(Looper.getMainLooper()).idle();
        Intent resultIntent = shadowOf(upload).getNextStartedActivityForResult().intent;
        assertEquals(ElementUploadResultActivity.class.getName(), resultIntent.getComponent().getClassName());
    }

    @Test
    public void unreadablePictureLeavesTheFormUsableAndAPickedOneMayComeAsTheResultAction() throws Exception {
        ElementUploadActivity upload = openUploadForm(9, R.id.toolbar);
        View cancel = upload.findViewById(R.id.btn_exit_photo), submit = upload.findViewById(R.id.btn_send_element);
        // The server has nothing at this URL, so loading the picture fails.
        ElementUploadFragment.TEST_IMAGE_URI = Uri.parse(backOffice.getBaseUrl() + "/images/none.png"); // not found
        upload.findViewById(R.id.img_photo_preview).performClick();
        // Exit must be usable again after the failed load.
        waitUntil(cancel::isEnabled);

        ElementUploadFragment.TEST_IMAGE_URI = null;
        upload.findViewById(R.id.img_photo_preview).performClick();
        // With no test picture, the preview opens a dialog; item 1 starts the gallery for a
        // result.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // from the gallery
        Intent pick = shadowOf(upload).getNextStartedActivityForResult().intent;
        String photo = backOffice.getBaseUrl() + "/RessourcesManagement/photos/photo1001-p1001.png";
        // The picked photo's URL comes back as the action of the result intent, not its data, and
        // the form must still load it.
        shadowOf(upload).receiveResult(pick, Activity.RESULT_OK, new Intent(photo));
        waitUntil(submit::isEnabled);
    }

    @Test
    public void resultScreenUploadsOnceThoughLeftAndRotated() throws Exception {
        UserAccountTest.logIn(null, "demo@example.org", "demo");
        // Built directly with only a parent id and a title, without photo or location, so the
        // result screen uploads on its own.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ElementUploadResultActivity.class)
                .putExtra(ElementUploadResultActivityFragment.ELEMENT_TO_UPLOAD_PARENT_ID_KEY, 300)
                .putExtra(ElementUploadResultActivityFragment.ELEMENT_TO_UPLOAD_TITLE_KEY, "Ma nouvelle");
        final ActivityController<ElementUploadResultActivity> result = Robolectric.buildActivity(ElementUploadResultActivity.class, intent).setup();
        final String success = result.get().getString(R.string.element_upload_send_result_success_title);
        // Calls result.get() each time because the configuration change replaces the activity.
        Callable<Boolean> uploaded = () -> ((TextView) result.get().findViewById(R.id.element_upload_title)).getText().toString().equals(success);
        waitUntil(uploaded);

        // Leaving and returning, then rotating, run the lifecycle again; the element table must
        // still hold one record, so none of these sent the upload a second time.
        result.pause().stop().restart().start().resume();
        Configuration landscape = new Configuration(result.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        result.configurationChange(landscape);
        waitUntil(uploaded);
        assertEquals(1, records("elements").length());
    }

    @Test
    public void positionThatCannotBeSavedEndsTheUploadWithItsError() throws Exception {
        UserAccountTest.logIn(null, "demo@example.org", "demo");
        ElementUploadActivity upload = contributionWithPosition(openUploadForm(2, R.id.list_contribute_area));
        shadowOf((LocationManager) upload.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location(45.76, 4.83));
        backOffice.stop(); // the position, saved first, fails
        upload.findViewById(R.id.btn_send_element).performClick();
        final ShadowActivity.IntentForResult[] sent = new ShadowActivity.IntentForResult[1];
        // The one-element array carries the started result out of the lambda.
        waitUntil(() -> (sent[0] = shadowOf(upload).getNextStartedActivityForResult()) != null); // once the position is known
        Intent resultIntent = sent[0].intent;
        // The result intent carries the location to the result screen.
        assertTrue(resultIntent.hasExtra(ElementUploadResultActivityFragment.ELEMENT_TO_UPLOAD_LOCATION_KEY));
        final ElementUploadResultActivity result = Robolectric.buildActivity(ElementUploadResultActivity.class, resultIntent).setup().get();
        final TextView title = result.findViewById(R.id.element_upload_title);
        waitUntil(() -> title.getText().toString().equals(result.getString(R.string.element_upload_send_result_error_title)));
        // After the error, close is enabled so the user can leave the screen.
        assertTrue(result.findViewById(R.id.element_upload_close_button).isEnabled());
    }
}
