/*
 * Runs the app end to end against a local BackOffice server. The server is started on its default
 * port over the data folder and RainbowAPI is pointed at it. Activities are then launched one
 * after another, starting from the package's launch intent, until a RainbowActivity is reached.
 * The test then waits three seconds, prints every visible non-empty text in the window and saves a
 * PNG drawing of it under target. The server is stopped in the finally block, so a failed launch
 * does not leave its port taken.
 */
package com.garredor.rainbow.idj;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garredor.rainbow.idj.gui.RainbowActivity;
import com.garredor.rainbow.idj.model.retriever.RainbowAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import backoffice.BackOffice;

/**
 * Starts the back-office stand-in on its default port and launches the app as Android does:
 * RainbowApplication (created by Robolectric from the manifest), then the launcher activity,
 * following each started activity to the main screen; prints that screen's texts and writes
 * target/StartApp-<screen>.png. Run: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RainbowApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackOffice backOffice = new BackOffice(BackOffice.DEFAULT_PORT, new File("stubs/backoffice/data"), null).start();
        // Set before any activity is built, so requests the app builds from API_BASE_URL go to
        // this server.
        RainbowAPI.API_BASE_URL = backOffice.getBaseUrl() + BackOffice.API_PATH;
        try {
            NewProcessApplication.signPackage(RuntimeEnvironment.getApplication());
            Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Activity activity = null;
            // Each pass builds the activity named by the current intent; a screen other than
            // RainbowActivity is expected to start another one, whose intent drives the next pass.
            while (!(activity instanceof RainbowActivity)) {
                Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                System.out.println("Started: " + screen.getSimpleName());
                final Activity started = Robolectric.buildActivity(screen, intent).setup().get();
                // One-element array so the lambda below can hand the started intent out, since a
                // lambda may only read effectively final locals.
                final Intent[] next = new Intent[1];
                // RainbowActivity ends the loop without waiting, leaving next[0] null, which is
                // harmless because the loop condition is now false.
                if (started instanceof RainbowActivity) activity = started;
                else BackOfficeSupport.waitUntil(() -> (next[0] = shadowOf(started).getNextStartedActivity()) != null);
                intent = next[0];
            }
            // let the main screen load its images
            long end = System.currentTimeMillis() + 3000;
            // end is fixed before polling, so the wait lasts three seconds from here, whatever the
            // polling interval.
            BackOfficeSupport.waitUntil(() -> System.currentTimeMillis() > end);

            View root = activity.getWindow().getDecorView();
            System.out.println("Screen: " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")");
            printTexts(root);
            // A view that has not been laid out reports 0 by 0, and createBitmap rejects a zero
            // size, so each side is at least 1: a 0x0 decor view gives a 1x1 image.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/StartApp-" + activity.getClass().getSimpleName() + ".png");
            try (OutputStream out = new FileOutputStream(png)) {
                // The quality argument has no effect for PNG, which is lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getPath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
        } finally {
            backOffice.stop();
        }
    }

    /**
     * Depth-first walk in child order; a view that is INVISIBLE or GONE is skipped with its whole
     * subtree, so texts inside a hidden container are not printed.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons and EditTexts are TextViews too, so their labels print; empty texts are left
        // out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
    }
}
