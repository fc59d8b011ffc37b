/*
 * Drives ElementCommentActivity against a BackOffice server. openComments opens element 201's page
 * from an internal link, waits for the comments button and follows the first relation row to the
 * comments screen. It keeps that screen's controller so @After can pause, stop and destroy it
 * before the server stops. The tests cover logging in from the screen and posting, the number of
 * live RefreshTimer threads across a recreate, a send with the server down, a comment the server
 * refuses, and a restore from a parcelled state.
 */
package com.garredor.rainbow.idj.gui;

import static com.garredor.rainbow.idj.BackOfficeSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garredor.rainbow.idj.BackOfficeSupport;
import com.garredor.rainbow.idj.R;
import com.garredor.rainbow.idj.Tools;
import com.garredor.rainbow.idj.gui.UserManagement.UserConnectActivity;
import com.garredor.rainbow.idj.gui.customActivities.ElementCommentActivity;
import com.garredor.rainbow.idj.gui.section.ElementActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import backoffice.BackOffice;

/** The comments of an element, opened from its page's comments row. */
@RunWith(RobolectricTestRunner.class)
public class ElementCommentActivityTest {

    private BackOffice backOffice;
    private ActivityController<ElementCommentActivity> controller;

    @Before
    public void startBackOffice() throws Exception {
        backOffice = BackOfficeSupport.start();
    }

    @After
    public void stopBackOffice() throws Exception {
        controller.pause().stop().destroy();
        BackOfficeSupport.stop(backOffice);
    }

    /** The element page of the hall (element 201), its comments row tapped. */
    private ElementCommentActivity openComments() throws Exception {
        ElementActivity page = Robolectric.buildActivity(ElementActivity.class, Tools.getIntentForUrl(RuntimeEnvironment.getApplication(),
                "http://internal-links.example/internalLink.php?elementId=201&elementType=0")).setup().get();
        final View commentsButton = page.findViewById(R.id.element_activity_button_comments);
        // Waits until the comments button is visible before tapping it.
        waitUntil(() -> commentsButton.getVisibility() == View.VISIBLE);
        commentsButton.performClick();
        ListView relations = page.findViewById(R.id.element_activity_relation_list);
        // The first row of the relations list is the comments row; its click starts the next
        // activity.
        relations.getAdapter().getView(0, null, relations).performClick();
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(ElementCommentActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(ElementCommentActivity.class, intent).setup();
        final ListView list = controller.get().findViewById(R.id.list_main_layout);
        // The seeded data holds one comment for this element, so a count of 1 means the first load
        // has finished.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        return controller.get();
    }

    @Test
    public void userLogsInFromTheCommentsAndPostsAComment() throws Exception {
        ElementCommentActivity comments = openComments();
        final ListView list = comments.findViewById(R.id.list_main_layout);
        View seeded = list.getAdapter().getView(0, null, list);
        assertEquals("Très bon accueil, merci !", ((TextView) seeded.findViewById(R.id.comment_text)).getText().toString());
        assertEquals("L'équipe", ((TextView) seeded.findViewById(R.id.comment_poster_name)).getText().toString());
        // Without a logged-in user the text field is hidden.
        assertEquals(View.GONE, comments.findViewById(R.id.comment_text_edit).getVisibility());

        comments.findViewById(R.id.comment_register_button).performClick();
        // Started for a result, so the login outcome can be handed back with receiveResult.
        Intent connect = shadowOf(comments).getNextStartedActivityForResult().intent;
        assertEquals(UserConnectActivity.class.getName(), connect.getComponent().getClassName());
        UserAccountTest.logIn(connect, "demo@example.org", "demo");
        // Handing back RESULT_OK is what makes the screen hide the register button and show the
        // text field.
        shadowOf(comments).receiveResult(connect, Activity.RESULT_OK, null);

        EditText text = comments.findViewById(R.id.comment_text_edit);
        View send = comments.findViewById(R.id.comment_send_button);
        assertEquals(View.GONE, comments.findViewById(R.id.comment_register_button).getVisibility());
        assertEquals(View.VISIBLE, text.getVisibility());
        // Send stays disabled while the text is empty.
        assertTrue(!send.isEnabled());
        text.setText("Très bon café");
        send.performClick();
        waitUntil(() -> list.getAdapter().getCount() == 2);
        // After a successful post the field is cleared and send is disabled again.
        assertEquals("", text.getText().toString());
        assertTrue(!send.isEnabled());

        View own = list.getAdapter().getView(1, null, list); // comment_cell_current_user
        assertEquals("Très bon café", ((TextView) own.findViewById(R.id.comment_text)).getText().toString());
        // The current user's own cell has this background color, while the other cell has no
        // background.
        assertEquals(0xFFE3EEF9, ((ColorDrawable) own.getBackground()).getColor());
        assertNull(list.getAdapter().getView(0, null, list).getBackground());
    }

    /**
     * Counts live threads named RefreshTimer across the whole JVM, so timers from earlier tests
     * count too; callers compare against a count taken beforehand.
     */
    private static long refreshTimers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("RefreshTimer") && t.isAlive()).count();
    }

    @Test
    public void recreatedCommentsKeepOneAutomaticRefresh() throws Exception {
        final long before = refreshTimers();
        openComments();
        // Opening the comments starts exactly one timer.
        assertEquals(before + 1, refreshTimers());
        controller.recreate(); // rotated: the closed screen's refresh stops
        // Recreating builds a new activity with its own timer; the old screen's timer must end,
        // and since it ends asynchronously the count is polled until it is back to before + 1.
        waitUntil(() -> refreshTimers() == before + 1);
    }

    @Test
    public void commentThatCannotBeSentIsReportedAndKept() throws Exception {
        // Logged in before opening, so the text field is visible from the start.
        UserAccountTest.logIn(null, "demo@example.org", "demo");
        ElementCommentActivity comments = openComments();
        EditText text = comments.findViewById(R.id.comment_text_edit);
        assertEquals(View.VISIBLE, text.getVisibility());
        // Stopped after the comments have loaded, so only the send fails.
        backOffice.stop();
        text.setText("Perdu ?");
        comments.findViewById(R.id.comment_send_button).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Erreur : "));
        // The unsent text stays in the field.
        assertEquals("Perdu ?", text.getText().toString());
    }

    @Test
    public void commentRefusedByTheBackOfficeShowsItsMessage() throws Exception {
        UserAccountTest.logIn(null, "demo@example.org", "demo");
        ElementCommentActivity comments = openComments();
        EditText text = comments.findViewById(R.id.comment_text_edit);
        // Blank text is still sent; the toast shows the server's refusal message after the error
        // prefix.
        text.setText("   ");
        comments.findViewById(R.id.comment_send_button).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Erreur : Commentaire vide", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void commentsReopenedAfterTheAppProcessWasKilledAreRefreshed() throws Exception {
        ElementCommentActivity comments = openComments();
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        controller.pause().stop().destroy();
        // Android keeps the saved state of a killed process as a parcel
        Parcel parcel = Parcel.obtain();
        // The state goes through a parcel, so only what survives parcelling reaches the new
        // activity; the data position must be rewound before reading, and readBundle needs a class
        // loader for custom Parcelables.
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = parcel.readBundle(getClass().getClassLoader());
        controller = Robolectric.buildActivity(ElementCommentActivity.class, comments.getIntent()).setup(restored);
        final ListView list = controller.get().findViewById(R.id.list_main_layout);
        // The restored screen must load the comment again.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
    }
}
