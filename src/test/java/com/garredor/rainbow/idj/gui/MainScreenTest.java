/*
 * Loads edited copies of the bundled settings through SettingsManager's own loading path, then
 * builds RainbowActivity and checks, by the next started intent, which screen each menu, drawer
 * item, scan or beacon report opens. The tests share process-wide singletons: SettingsManager,
 * ApiProtocol, Physics and BeaconScannerManager. Settings must therefore be loaded before the
 * activity is built, and the physics test puts gravity back to zero when done. After most actions
 * the main looper is idled so posted work has run before anything is asserted. Two tests cover
 * SplashScreen alone: its launch-intent hand-over, and a pause and resume during its wait.
 */
package com.garredor.rainbow.idj.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.garredor.rainbow.idj.BackOfficeSupport.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.garredor.rainbow.api.retriever.ApiProtocol;
import com.garredor.rainbow.api.retriever.Callback;
import com.garredor.rainbow.api.retriever.NetworkRequest;
import com.garredor.rainbow.api.retriever.RestApi;
import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.api.tools.FileTools;
import com.garredor.rainbow.idj.BeaconScannerManager;
import com.garredor.rainbow.idj.Constantes;
import com.garredor.rainbow.idj.R;
import com.garredor.rainbow.idj.gui.customActivities.barcode.ScannerActivity;
import com.garredor.rainbow.idj.gui.customActivities.beacons.BeaconListActivity;
import com.garredor.rainbow.idj.gui.customViews.CircleTextView;
import com.garredor.rainbow.idj.gui.modules.InfoModuleActivity;
import com.garredor.rainbow.idj.gui.modules.ListModuleActivity;
import com.garredor.rainbow.idj.gui.physics.AnchorPoint;
import com.garredor.rainbow.idj.gui.physics.Physics;
import com.garredor.rainbow.idj.gui.section.ElementActivity;

import org.altbeacon.beacon.Region;
import org.jbox2d.common.Vec2;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.Vector;

import me.dm7.barcodescanner.zbar.Result;

/** The main screen's menus, drawer entries and the screens they open. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    // Drawer item ids of RainbowActivity
    private static final int MENU_ACTION_QRCODE = 1001, MENU_ACTION_BEACON = 1002, MENU_ACTION_CREDITS = 1004;

    /** Loads the bundled settings, changed by the test, through the app's own settings path. */
    private static JSONObject loadSettings(String token, int menuStyle, boolean qrCode) throws Exception {
        // The "\A" delimiter matches only at the start of input, so next() returns the whole
        // resource as one string; it holds a JSON array whose first entry is edited.
        JSONArray list = new JSONArray(new Scanner(MainScreenTest.class.getClassLoader().getResourceAsStream(SettingsManager.APPSETTINGS_DEFAULT_FILE), "UTF-8").useDelimiter("\\A").next());
        JSONObject settings = list.getJSONObject(0);
        settings.put("Token", token);
        // The credits test expects exactly this URL with its token swapped for the one typed in.
        settings.put("SettingsURL", "http://127.0.0.1:8765/settings.json?token=" + token);
        // Style 0 shows the icon grid and style 1 the circular wheel, as the tests below use them;
        // the QR option gates the scanner drawer item.
        settings.getJSONObject("Options").put("MainMenuStyle", menuStyle).put("OPTION_QRCODE_READER", qrCode);
        SettingsManager.GetInstance().loadSettingsFromFile(writeSettings(settings));
        return settings;
    }

    private static File writeSettings(JSONObject settings) {
        // One fixed file in the cache dir, overwritten on each call, so the last written settings
        // are the ones loaded.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "test-settings.json");
        // Wrapped back into a one-element array, the same shape as the bundled file.
        FileTools.writeStringToFile(new JSONArray().put(settings).toString(), file);
        return file;
    }

    private static RainbowActivity startMainScreen() {
        RainbowActivity activity = Robolectric.buildActivity(RainbowActivity.class).setup().get();
        // Runs work posted while the activity was set up, so the menu views exist before the test
        // reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void selectDrawerItem(RainbowActivity activity, int itemId) {
        activity.showActionMenu(null);
        NavigationView drawer = (NavigationView) activity.findViewById(R.id.navigation_view);
        // Triggers the drawer entry by id as a tap would; the idle after it lets the resulting
        // screen start be recorded.
        drawer.getMenu().performIdentifierAction(itemId, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent nextScreen(android.app.Activity from) {
        // Consumes the intent, so a second call returns the next start or null.
        return shadowOf(from).getNextStartedActivity();
    }

    @Test
    public void launcherOpensTheMainScreenWithTheBundledModules() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The app's launch intent must point at the splash screen.
        assertEquals(SplashScreen.class.getName(), intent.getComponent().getClassName());
        final SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, intent).setup().get();
        final Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = nextScreen(splash)) != null);
        assertEquals(RainbowActivity.class.getName(), next[0].getComponent().getClassName());

        RainbowActivity activity = Robolectric.buildActivity(RainbowActivity.class, next[0]).setup().get();
        GridView grid = (GridView) activity.findViewById(R.id.icon_grid_menu_grid);
        // The grid shows one cell per module in the loaded settings.
        assertEquals(SettingsManager.GetInstance().getCurrentSettings().getModuleCount(), grid.getCount());
        assertEquals("Informations", ((TextView) grid.getChildAt(0).findViewById(R.id.icon_grid_menu_cell_title)).getText().toString());
    }

    @Test
    public void launcherLeftAndResumedDuringItsWaitOpensTheMainScreenOnce() throws Exception {
        ActivityController<SplashScreen> controller = Robolectric.buildActivity(SplashScreen.class).setup();
        // Leaves and resumes the splash while its wait is still running.
        controller.pause().resume();
        final SplashScreen splash = controller.get();
        splash.onTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
        waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Thread.sleep(500); // any other wait ends within 100 ms of the touch
        assertEquals(RainbowActivity.class.getName(), nextScreen(splash).getComponent().getClassName());
        // A second read is null, so only one screen was started.
        assertEquals(null, nextScreen(splash));
    }

    @Test
    public void moduleTappedInTheIconGridOpensItsScreen() throws Exception {
        loadSettings("jeton-demo", 0, false);
        RainbowActivity activity = startMainScreen();

        GridView grid = (GridView) activity.findViewById(R.id.icon_grid_menu_grid);
        assertEquals("Lieux", ((TextView) grid.getChildAt(1).findViewById(R.id.icon_grid_menu_cell_title)).getText().toString());
        // Taps position 1, the second module.
        grid.performItemClick(grid.getChildAt(1), 1, 1);

        Intent opened = nextScreen(activity);
        assertEquals(ListModuleActivity.class.getName(), opened.getComponent().getClassName());
        // The module title travels to the opened screen as the page title extra.
        assertEquals("Lieux", opened.getStringExtra(Constantes.kPageTitleExtraKey));
    }

    @Test
    public void moduleOfAnUnknownTypeOpensNothing() throws Exception {
        JSONObject settings = loadSettings("jeton-demo", 0, false);
        // Gives the second module a type the main screen does not know, reloaded before the
        // activity is built.
        settings.getJSONArray("ModuleList").getJSONObject(1).put("moduleType", "Sondage");
        SettingsManager.GetInstance().loadSettingsFromFile(writeSettings(settings));
        RainbowActivity activity = startMainScreen();

        GridView grid = (GridView) activity.findViewById(R.id.icon_grid_menu_grid);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        assertNull(nextScreen(activity));
    }

    @Test
    public void settingsWithOtherModulesRebuildTheShownGrid() throws Exception {
        loadSettings("jeton-demo", 0, false);
        RainbowActivity activity = startMainScreen();
        GridView grid = (GridView) activity.findViewById(R.id.icon_grid_menu_grid);
        // The bundled settings hold 12 modules.
        assertEquals(12, grid.getCount());

        JSONObject settings = loadSettings("jeton-demo", 0, false);
        settings.getJSONArray("ModuleList").remove(0);
        SettingsManager.GetInstance().loadSettingsFromFile(writeSettings(settings));
        // Lets the reload reach the already shown grid.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(11, grid.getCount());
        // With the first module removed, the former second one, "Lieux", now fills the first cell.
        assertEquals("Lieux", ((TextView) grid.getChildAt(0).findViewById(R.id.icon_grid_menu_cell_title)).getText().toString());
    }

    @Test
    public void moduleTappedOnTheCircularMenuOpensItsScreen() throws Exception {
        loadSettings("jeton-demo", 1, false);
        ActivityController<RainbowActivity> controller = Robolectric.buildActivity(RainbowActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        CircleTextView wheel = (CircleTextView) controller.get().findViewById(R.id.circular_menu_wheel);

        // A tap on the title of the second module: the wheel draws its first title at the top, then
        // one title every twelfth of a turn clockwise
        double angle = -Math.PI / 2 + Math.toRadians(wheel.getCurrentRotationAngleDegrees()) + 2 * Math.PI / 12;
        // Titles sit at 0.4 of the smaller side from the centre; for a 500×400 view at rotation 0
        // the angle is -π/3, radius 160, so the tap lands at (330, ~61).
        float radius = Math.min(wheel.getWidth(), wheel.getHeight()) * 0.4f;
        float x = (float) (wheel.getWidth() / 2 + radius * Math.cos(angle));
        float y = (float) (wheel.getHeight() / 2 + radius * Math.sin(angle));
        long now = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up 50 ms apart at the same point make a tap.
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));

        Intent opened = nextScreen(controller.get());
        assertEquals(ListModuleActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Lieux", opened.getStringExtra(Constantes.kPageTitleExtraKey));
        // Fewer titles than the selected one's place: a drag then has no selection to clear
        wheel.addStringSections(new Vector<>(Collections.singletonList("Infos")));
        // Dragging to angle 0 with one title must not fail, even though the selection made by the
        // tap points past the last title.
        wheel.dragToAngle(0);
        // Takes the wheel out of the physics world
        controller.pause().stop().destroy();
    }

    @Test
    public void physicsWorldStartedOnABodyRequestHasTheGravitySet() throws Exception {
        // Set before the first body request, so the world created for that request must carry this
        // gravity.
        Physics.setGravity(new Vec2(0, 9.8f));
        AnchorPoint point = new AnchorPoint(RuntimeEnvironment.getApplication(), new Vec2(1, 1));
        Physics.requestBodyCreation(point);
        waitUntil(() -> point.getBody() != null);
        assertEquals(9.8f, point.getBody().getWorld().getGravity().y, 0);
        Physics.destroyBody(point);
        // Removes the body and resets the shared gravity to zero for later tests.
        Physics.setGravity(new Vec2(0, 0));
    }

    @Test
    public void customTokenEnteredInTheCreditsDialogIsUsedForTheSettingsUpdate() throws Exception {
        final List<String> downloads = new ArrayList<>();
        loadSettings(SettingsManager.TEST_APP_TOKEN, 0, false);
        RainbowActivity activity = startMainScreen();
        // The REST layer is replaced so nothing goes on the network: only file downloads are
        // recorded, and every other call does nothing.
        ApiProtocol.GetInstance().setApi(new RestApi() {
            public String getBaseUrl() { return null; }
            public void downloadStringFor(NetworkRequest request, Callback<String> callback) {}
            public void uploadFileFor(NetworkRequest request, Callback<String> callback) {}
            public void downloadFileFor(NetworkRequest request, Callback<String> callback) { downloads.add(request.getUrlPath()); }
        });

        selectDrawerItem(activity, MENU_ACTION_CREDITS);
        // The credits entry shows the token dialog as a fragment tagged "customToken".
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("customToken")).getDialog();
        EditText field = (EditText) dialog.findViewById(R.id.text_field_dialog_text);
        // The field starts filled with the current token.
        assertEquals(SettingsManager.TEST_APP_TOKEN, field.getText().toString());
        field.setText("jeton-perso");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, downloads.size());
        // Confirming triggers exactly one settings download, and its URL carries the new token.
        assertEquals("http://127.0.0.1:8765/settings.json?token=jeton-perso", downloads.get(0));
    }

    @Test
    public void scannedCodeOpensItsLink() throws Exception {
        loadSettings("jeton-demo", 0, true);
        // The scanner entry needs a camera, and the QR option is switched on by loadSettings
        // above.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        RainbowActivity activity = startMainScreen();

        selectDrawerItem(activity, MENU_ACTION_QRCODE);
        Intent scannerIntent = nextScreen(activity);
        assertEquals(ScannerActivity.class.getName(), scannerIntent.getComponent().getClassName());
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, scannerIntent).setup().get();

        Result result = new Result();
        // An internal link to module 0, which the main screen test shows is the "Informations"
        // module.
        result.setContents("http://internal-links.example/internalLink.php?moduleId=0");
        scanner.handleResult(result);

        Intent opened = nextScreen(scanner);
        assertEquals(InfoModuleActivity.class.getName(), opened.getComponent().getClassName());
        // The scanner closes itself after opening the link.
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void beaconListShowsTheBeaconTheScannerReports() throws Exception {
        JSONObject beacon = loadSettings("jeton-demo", 0, false).getJSONArray("BeaconList").getJSONObject(0);
        // Bluetooth is reported on so the beacon list can be opened.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        RainbowActivity activity = startMainScreen();

        selectDrawerItem(activity, MENU_ACTION_BEACON);
        Intent listIntent = nextScreen(activity);
        assertEquals(BeaconListActivity.class.getName(), listIntent.getComponent().getClassName());
        BeaconListActivity beaconList = Robolectric.buildActivity(BeaconListActivity.class, listIntent).setup().get();
        ListView list = beaconList.getListView();
        // No beacon is listed before the scanner reports one.
        assertEquals(0, list.getCount());

        // The scanner's monitoring callback: the beacon's region was entered
        BeaconScannerManager.GetInstance(activity).didEnterRegion(new Region(String.valueOf(beacon.getInt("id")), null, null, null));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, list.getCount());
        View row = list.getChildAt(0);
        assertEquals(beacon.getString("title"), ((TextView) row.findViewById(R.id.beacon_list_row_title)).getText().toString());
        list.performItemClick(row, 0, 0);
        // Tapping the listed beacon opens its element screen.
        assertEquals(ElementActivity.class.getName(), nextScreen(beaconList).getComponent().getClassName());
    }
}
