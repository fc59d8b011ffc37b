/*
 * Checks that the views and fragments the app looks up exist, with the types it expects. The ROWS
 * table drives the first test. Each row either inflates a layout with the app theme or creates an
 * activity and searches its window, then checks every (id, type) pair. Fragment types are looked
 * up through the host activity's fragment manager, and all others through findViewById. The second
 * test builds a ModalViewLayout by hand with a view that counts how often it is told it was shown,
 * then ends the final show's transition through its listeners.
 */
package com.garredor.rainbow.idj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garredor.rainbow.idj.gui.AppPreferences;
import com.garredor.rainbow.idj.gui.UserManagement.UserConnectActivity;
import com.garredor.rainbow.idj.gui.UserManagement.UserConnectFragment;
import com.garredor.rainbow.idj.gui.UserManagement.UserGatekeeperActivity;
import com.garredor.rainbow.idj.gui.customActivities.ElementUploadActivity;
import com.garredor.rainbow.idj.gui.customActivities.ElementUploadFragment;
import com.garredor.rainbow.idj.gui.customActivities.ElementUploadResultActivity;
import com.garredor.rainbow.idj.gui.customActivities.ElementUploadResultActivityFragment;
import com.garredor.rainbow.idj.gui.customActivities.map.MapPoiActivity;
import com.garredor.rainbow.idj.gui.customActivities.map.MapPoiActivityFragment;
import com.garredor.rainbow.idj.gui.customViews.AsynchronousImageView;
import com.garredor.rainbow.idj.gui.customViews.RB_Button;
import com.garredor.rainbow.idj.gui.customViews.RB_WebView;
import com.garredor.rainbow.idj.gui.customViews.layouts.ModalViewInterface;
import com.garredor.rainbow.idj.gui.customViews.layouts.ModalViewLayout;
import com.google.android.gms.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * Every layout the code names inflates with the ids the code looks up in it, of the types it casts them to.
 * A row starts with a layout, or with the activity whose layout holds fragments; then (id, type) pairs.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    /**
     * Short aliases for the types most rows use; the check is isInstance, so a subclass of an
     * aliased type passes.
     */
    private static final Class<?> AIV = AsynchronousImageView.class, RBB = RB_Button.class, TV = TextView.class,
            ET = EditText.class, IV = ImageView.class, V = View.class, LL = LinearLayout.class;

    /**
     * Element 0 is a layout resource (an Integer) or an activity class; after it come id and type
     * pairs, so every row needs an odd length, or row[i + 1] runs past its end. For example, the
     * splashscreen row inflates that layout and expects splash_image to be an
     * AsynchronousImageView. The AppPreferences row has no pairs, so it only checks that the
     * activity can be created.
     */
    private static final Object[][] ROWS = {
        {R.layout.main, R.id.drawer_layout, DrawerLayout.class, R.id.navigation_view, NavigationView.class,
            R.id.actionMenuButton, IV, R.id.bluetooth_status_text, RBB, R.id.bluetooth_status_icon, IV,
            R.id.rainbowFeedTable, LL, R.id.main_image, AIV, R.id.main_menu_wrapper, ViewGroup.class},
        {R.layout.splashscreen, R.id.splash_image, AIV},
        {R.layout.gatekeeper_layout, R.id.gatekeeper_input_code, ET, R.id.gatekeeper_label_code_error, V,
            R.id.gatekeeper_input_register_name, ET, R.id.gatekeeper_input_register_email, ET, R.id.gatekeeper_progress_bar, V},
        {R.layout.activity_user_acount, R.id.container, ViewGroup.class},
        {R.layout.fragment_user_acount, R.id.user_connect_tf_email, ET, R.id.user_connect_tf_firstname, ET,
            R.id.user_connect_tf_lastname, ET, R.id.user_account_delete_account_button, Button.class,
            R.id.user_connect_reset_password_button, Button.class, R.id.user_account_disconnect_button, Button.class},
        {UserConnectActivity.class, R.id.user_connect_fragment, UserConnectFragment.class},
        {UserGatekeeperActivity.class, R.id.user_connect_fragment, UserConnectFragment.class},
        {R.layout.fragment_user_connect, R.id.user_connect_label_title, TV, R.id.user_connect_label_status, TV,
            R.id.user_connect_label_error, TV, R.id.user_connect_tf_email, ET, R.id.user_connect_tf_firstname, ET,
            R.id.user_connect_tf_lastname, ET, R.id.user_connect_tf_password, ET, R.id.user_connect_submit_button, RBB,
            R.id.user_connect_reset_password_button, RBB},
        {R.layout.element_layout, R.id.element_activity_layout, V, R.id.element_activity_frame_button, LL,
            R.id.element_activity_button_schedule, V, R.id.element_activity_button_contact, V,
            R.id.element_activity_button_map, V, R.id.element_activity_button_action, V,
            R.id.element_activity_button_comments, V, R.id.element_activity_relation_type_selector, IV,
            R.id.element_activity_relation_list, ListView.class, R.id.element_activity_webview, RB_WebView.class,
            R.id.element_activity_main_img, AIV, R.id.element_activity_title, TV, R.id.play_pause_button, IV},
        {R.layout.list_activity_layout, R.id.list_main_layout, AbsListView.class, R.id.searchBar, LL,
            R.id.searchBar_text, ET, R.id.list_toolbar, V, R.id.list_map_button, Button.class, R.id.page_title, TV,
            R.id.list_contribute_area, ViewGroup.class, R.id.list_contribute_area_hint, TV,
            R.id.list_contribute_area_add_button, RBB},
        {R.layout.photo_album_list_module_activity, R.id.list_main_layout, AbsListView.class, R.id.searchBar, LL,
            R.id.searchBar_text, ET},
        {R.layout.photo_album_list_item, R.id.photoalbum_item_img, AIV, R.id.photoAlb_item_title, TV, R.id.photoAlb_item_text, TV},
        {R.layout.standardcell_0, R.id.list_item_title, TV, R.id.list_item_image, AIV},
        {R.layout.standardcell_1, R.id.list_item_title, TV},
        {R.layout.standardcell_2, R.id.list_item_title, TV, R.id.list_item_image, AIV},
        {R.layout.standardcell_3, R.id.list_item_title, TV, R.id.list_item_image, AIV},
        {R.layout.standardcell_4, R.id.list_item_title, TV, R.id.list_item_image, AIV},
        {R.layout.schedulecell_0, R.id.separator, TV, R.id.list_item_title, TV, R.id.list_item_image, AIV,
            R.id.sched_start_date, TV, R.id.sched_time_left_title, TV, R.id.sched_time_left_value, TV},
        {R.layout.schedulecell_1, R.id.separator, TV, R.id.list_item_title, TV, R.id.list_item_image, AIV,
            R.id.sched_start_date, TV, R.id.sched_time_left_title, TV, R.id.sched_time_left_value, TV},
        {R.layout.info_module_activity, R.id.info_root_viewgroup, V, R.id.infos_image, AIV,
            R.id.infos_section_list, RB_WebView.class, R.id.infos_contact_button, RBB, R.id.infos_links_button, RBB},
        {R.layout.information_cell, R.id.separator, TV, R.id.infos_cell_text, TV},
        {R.layout.photo_album_layout, R.id.photo_album_layout, V, R.id.recycler_view, RecyclerView.class,
            R.id.page_title, TV, R.id.toolbar, V},
        {R.layout.photo_displayer_layout, R.id.photo_gallery, ViewPager.class, R.id.photo_display_layout, V, R.id.photo_toolbar, V},
        {R.layout.photo_full_screen_view, R.id.photo_full_screen_photo, AIV, R.id.photo_full_screen_title, TV,
            R.id.photo_full_screen_description, TV},
        {R.layout.web_view_layout, R.id.web_view, RB_WebView.class, R.id.web_view_main_layout, V},
        {R.layout.description_v2, R.id.webDescription, WebView.class},
        {ElementUploadActivity.class, R.id.container, V, R.id.upload_fragment, ElementUploadFragment.class},
        {R.layout.fragment_element_upload, R.id.display_rules_image, IV, R.id.img_photo_preview, IV,
            R.id.btn_send_element, RBB, R.id.btn_exit_photo, RBB, R.id.upload_rules_area, V,
            R.id.checkBox_accepts_rule, CheckBox.class, R.id.element_upload_geoloc_checkbox, CheckBox.class,
            R.id.element_upload_title_tf, ET, R.id.element_upload_description_tf, ET,
            R.id.upload_progress_bar, ProgressBar.class, R.id.text_for_submit_error, TV},
        {ElementUploadResultActivity.class, R.id.fragment, ElementUploadResultActivityFragment.class},
        {R.layout.fragment_element_upload_result, R.id.upload_progress_bar, ProgressBar.class,
            R.id.element_upload_title, TV, R.id.element_upload_description, TV, R.id.element_upload_close_button, Button.class,
            R.id.element_upload_status, TV, R.id.img_photo_preview, IV},
        {R.layout.element_comment_activity, R.id.list_main_layout, ListView.class, R.id.comment_register_button, V,
            R.id.comment_text_edit, ET, R.id.comment_send_button, RBB},
        {R.layout.comment_cell, R.id.comment_poster_name, TV, R.id.comment_text, TV, R.id.comment_date, TV},
        {R.layout.comment_cell_current_user, R.id.comment_poster_name, TV, R.id.comment_text, TV, R.id.comment_date, TV},
        {R.layout.access_layout_release, R.id.access_mapView, MapView.class, R.id.map_bubble_area, V,
            R.id.map_bubble_gps, V, R.id.map_bubble_title, TV, R.id.map_bubble_subtitle, TV,
            R.id.map_bubble_button, Button.class, R.id.map_type_switch, RBB,
            R.id.access_descriptionLayout, LL, R.id.access_descriptionText, TV},
        {MapPoiActivity.class, R.id.map_poi_main_layout, V, R.id.map_poi_fragment, MapPoiActivityFragment.class},
        {R.layout.fragment_map_poi, R.id.map_poi_title, TV, R.id.map_poi_description_webview, RB_WebView.class},
        {R.layout.kml_info_marker_window, R.id.kml_info_marker_window_title, TV, R.id.kml_info_marker_window_description, TV},
        {R.layout.geoloc_group_list, android.R.id.list, ListView.class, R.id.geoloc_group_list_body, V},
        {R.layout.geoloc_group_row, R.id.map_group_list_row_title, TV, R.id.map_group_list_row_subtitle, TV},
        {R.layout.element_relation_cell, R.id.relation_cell_main_text, TV, R.id.relation_cell_image, IV,
            R.id.relation_cell_disclosure_indicator, IV},
        {R.layout.action_relation_cell, R.id.relation_cell_main_text, TV, R.id.relation_cell_image, IV,
            R.id.relation_cell_backlayout, LL, R.id.relation_cell_frontlayout, V, R.id.relation_cell_action_grip, IV},
        {R.layout.contact_list_item, R.id.contact_item_image, IV, R.id.contact_item_title, TV},
        {AppPreferences.class},
    };

    @Test
    public void everyLayoutHoldsTheViewsItsCodeLooksUp() {
        // The application supplies the resources used both for inflating and for naming ids in
        // failure messages.
        Application app = RuntimeEnvironment.getApplication();
        // The theme wrapper lets layouts resolve theme attributes, which the bare application
        // context would not do.
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(app, R.style.AppTheme));
        for (Object[] row : ROWS) {
            // A host exists only for activity rows, so fragment types may appear only there; on a
            // layout row the fragment lookup would dereference a null host.
            Activity host = null;
            View root;
            if (row[0] instanceof Class) {
                // create() alone runs the activity's onCreate, which sets its content view and
                // attaches the fragments its layout declares; asSubclass rejects a class that is
                // not an Activity.
                host = Robolectric.buildActivity(((Class<?>) row[0]).asSubclass(Activity.class)).create().get();
                // The decor view contains the content view, so every id in the activity's layout
                // can be found from it.
                root = host.getWindow().getDecorView();
            } else {
                // With no parent, the layout is inflated as a detached tree, which is enough for
                // id lookups.
                root = inflater.inflate((Integer) row[0], null);
            }
            // The label used in failure messages: the activity's simple name, or the layout's
            // entry name, such as "splashscreen".
            String where = row[0] instanceof Class ? ((Class<?>) row[0]).getSimpleName() : app.getResources().getResourceEntryName((Integer) row[0]);
            // Steps two at a time: row[i] is the id, and row[i + 1] is the type expected there.
            for (int i = 1; i < row.length; i += 2) {
                int id = (Integer) row[i];
                Class<?> type = (Class<?>) row[i + 1];
                // Fragments are not views, so the type decides the lookup. Support fragments go
                // through the host cast to FragmentActivity, framework fragments through
                // getFragmentManager, and everything else through findViewById on the root.
                Object found = android.support.v4.app.Fragment.class.isAssignableFrom(type)
                        ? ((FragmentActivity) host).getSupportFragmentManager().findFragmentById(id)
                        : android.app.Fragment.class.isAssignableFrom(type) ? host.getFragmentManager().findFragmentById(id)
                        : root.findViewById(id);
                // An id that is missing gives null, and isInstance(null) is false, so a missing
                // view fails as well; the message reads, for example, "splashscreen: splash_image
                // is a AsynchronousImageView".
                assertTrue(where + ": " + app.getResources().getResourceEntryName(id) + " is a " + type.getSimpleName(), type.isInstance(found));
            }
        }
        // the action cell's front layer slides inside a RelativeLayout
        View cell = inflater.inflate(R.layout.action_relation_cell, null);
        assertTrue(cell.findViewById(R.id.relation_cell_frontlayout).getParent() instanceof RelativeLayout);
    }

    /** A modal view counting the shows its layout tells it of. */
    static class ModalView extends View implements ModalViewInterface {
        /**
         * Raised only by modalViewWasShown; every other callback does nothing.
         */
        int shown;
        /**
         * The id matches the layout's modalView attribute, so the layout takes this view as its
         * modal view.
         */
        public ModalView(Context context) { super(context); setId(R.id.fragment); }
        public void modalViewWillBeShow(ModalViewLayout layout) {}
        public void modalViewWasShown(ModalViewLayout layout) { shown++; }
        public void modalViewWillBeHidden(ModalViewLayout layout) {}
        public void modalViewWillBePartialyVisible(ModalViewLayout layout) {}
        public void modalViewWasHidden(ModalViewLayout layout) {}
        public void modalViewWasMadePartialyVisible(ModalViewLayout layout) {}
        /**
         * The view itself is what the layout moves and shows.
         */
        public View getView() { return this; }
    }

    @Test
    public void modalViewIsToldOnceOfTheEndOfAShow() {
        // A plain activity that has been fully set up, used to host the layout.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The attributes name the main and modal views by id and keep the modal view out of sight
        // when hidden. The overrides give a partial height of 0, and return the same view as its
        // copy, so the counted instance stays the one the layout uses.
        ModalViewLayout layout = new ModalViewLayout(host, Robolectric.buildAttributeSet().addAttribute(R.attr.mainView, "@id/container")
                .addAttribute(R.attr.modalView, "@id/fragment").addAttribute(R.attr.partiallyVisibleWhenHidden, "false").build()) {
            protected int getPartialModalViewHeight() { return 0; }
            protected ModalViewInterface createCopyOfView(ModalViewInterface oldView) { return oldView; }
        };
        // The id matches the mainView attribute.
        View main = new View(host);
        main.setId(R.id.container);
        ModalView modal = new ModalView(host);
        layout.addView(main);
        layout.addView(modal);
        // The show registers its listeners on this transition; the test later ends the transition
        // by calling them itself.
        layout.setLayoutTransition(new LayoutTransition());
        host.setContentView(layout);
        // Three show and hide cycles come before the final show, so that listeners left over from
        // earlier shows, if any, are still on the transition when it ends; the count of 1 checks
        // that only one show is reported.
        for (int i = 0; i < 3; i++) {
            layout.showModalView();
            layout.hideModalView();
        }
        layout.showModalView();
        // The show's transition ends as Android ends it: each listener of the layout's transition is told once
        LayoutTransition transition = layout.getLayoutTransition();
        // The loop iterates over a copy, so a listener that removes itself during endTransition
        // does not change the list being iterated.
        for (LayoutTransition.TransitionListener listener : new ArrayList<>(transition.getTransitionListeners()))
            listener.endTransition(transition, layout, modal, LayoutTransition.CHANGING);
        // Exactly one report of the show, despite three earlier cycles.
        assertEquals(1, modal.shown);
    }
}
