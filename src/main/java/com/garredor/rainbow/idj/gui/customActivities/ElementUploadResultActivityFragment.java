/*
 * Builds a new Element from a Bundle of upload details, shows its title, description and image
 * preview, saves it, and reports the save's progress and outcome through DataObjectObserver
 * callbacks. onCreateView must run before handleArguments, because handleArguments writes into the
 * views looked up there. Start, progress, update and failure callbacks drive the progress bar,
 * status text and finish button, and endOfNetworkOperation is the shared last step for success and
 * both failure paths. The finish button hands control back to the hosting activity, choosing
 * cancel or success by whether the element is still dirty.
 */
package com.garredor.rainbow.idj.gui.customActivities;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garredor.rainbow.api.retriever.DataObjectManager;
import com.garredor.rainbow.api.retriever.DataObjectObserver;
import com.garredor.rainbow.api.system_interfaces.SettingsProtocol;
import com.garredor.rainbow.api.types.DataObject;
import com.garredor.rainbow.api.types.Element;
import com.garredor.rainbow.api.types.User;
import com.garredor.rainbow.api.user_management.UserManager;
import com.garredor.rainbow.idj.R;
import com.garredor.rainbow.idj.Tools;

public class ElementUploadResultActivityFragment extends Fragment implements DataObjectObserver, SettingsProtocol, View.OnClickListener {

    /**
     * Bundle keys read by handleArguments: the parent id is read as an int, title, description and
     * image path as strings, and the location as a Parcelable android Location.
     */
    public static String ELEMENT_TO_UPLOAD_TITLE_KEY = "ELEMENT_TO_UPLOAD_TITLE";
    public static String ELEMENT_TO_UPLOAD_PARENT_ID_KEY = "ELEMENT_TO_UPLOAD_PARENT_ID";
    public static String ELEMENT_TO_UPLOAD_DESCRIPTION_KEY = "ELEMENT_TO_UPLOAD_DESCRIPTION";
    public static String ELEMENT_TO_UPLOAD_IMG_URL_KEY = "ELEMENT_TO_UPLOAD_IMG_URL";
    public static String ELEMENT_TO_UPLOAD_LOCATION_KEY = "ELEMENT_TO_UPLOAD_LOCATION";
    private static final String TAG = "ElementUploadResultActivityFragment";

    /**
     * Null until handleArguments creates it, which is why onDetach checks it before removing the
     * observer.
     */
    private Element _element;

    private ProgressBar ui_progressView;
    private TextView ui_title;
    private TextView ui_description;
    private Button ui_finishButton;
    private TextView ui_statusTitle;
    private ImageView ui_imageView;

    /**
     * The host activity, cast in onAttach, which receives the finish-button outcome.
     */
    private ElementUploadFragment.ElementUploadFragmentProtocol _elementUploadDelegate;

    public ElementUploadResultActivityFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is not kept across configuration changes, so a recreated fragment starts
        // again with no element.
        setRetainInstance(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_element_upload_result, container, false);
        ui_progressView = (ProgressBar)view.findViewById(R.id.upload_progress_bar);
        ui_title = (TextView)view.findViewById(R.id.element_upload_title);
        ui_description = (TextView)view.findViewById(R.id.element_upload_description);
        ui_finishButton = (Button)view.findViewById(R.id.element_upload_close_button);
        ui_statusTitle = (TextView)view.findViewById(R.id.element_upload_status);
        ui_imageView = (ImageView)view.findViewById(R.id.img_photo_preview);
        // Clicks on the finish button are routed to onClick, which compares the view against this
        // button.
        ui_finishButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity does not implement the protocol.
        _elementUploadDelegate = (ElementUploadFragment.ElementUploadFragmentProtocol)activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops the element's callbacks from reaching a fragment that no longer has an activity.
        if (_element != null)
            _element.removeObserver(this);
    }

    private void displayMessage(String title, String description) {
        ui_title.setText(title);
        ui_description.setText(description);
    }

    public void handleArguments(Bundle args) {
        if (args != null) {
            // This fragment is passed in here, and onDetach later removes it as an observer of the
            // element.
            _element = DataObjectManager.GetInstance().createDataOfType(Element.class, this);
            if (_element != null) {
                // getInt yields 0 when the key is absent.
                _element.setParentId(args.getInt(ELEMENT_TO_UPLOAD_PARENT_ID_KEY));
                // A missing title or description becomes an empty string in both the element and
                // the view.
                String titleString = args.getString(ELEMENT_TO_UPLOAD_TITLE_KEY, "");
                _element.setTitle(titleString);
                ui_title.setText(titleString);
                String descriptionString = args.getString(ELEMENT_TO_UPLOAD_DESCRIPTION_KEY, "");
                _element.setDescription(descriptionString);
                ui_description.setText(descriptionString);

                String imageUrl = args.getString(ELEMENT_TO_UPLOAD_IMG_URL_KEY);
                // The image URL is set on the element only when the file decodes, so an unreadable
                // path leaves the element without an image.
                if (imageUrl != null && imageUrl.length() > 0) {
                    // 120 dp converted to pixels for this display is used as both target width and
                    // height of the sampled decode.
                    int previewSize = Tools.getPixelsFromDip(120.0F, getActivity());
                    Bitmap imgBitmap = Tools.decodeSampledBitmapFromFile(imageUrl, previewSize, previewSize);
                    if (imgBitmap != null) {
                        ui_imageView.clearColorFilter();
                        ui_imageView.setImageBitmap(imgBitmap);
                        _element.setImageUrl(imageUrl);
                    }
                }

                Location location = args.getParcelable(ELEMENT_TO_UPLOAD_LOCATION_KEY);
                if (location != null){
                    // The platform Location is copied into the API's own Location type; both share
                    // the simple name, hence the full package name.
                    com.garredor.rainbow.api.types.Location rLoc = new com.garredor.rainbow.api.types.Location();
                    // The location name is formatted from the element title set just above.
                    rLoc.setName(getActivity().getString(R.string.element_upload_location_name_format, _element.getTitle()));
                    rLoc.setLongitude(location.getLongitude());
                    rLoc.setLatitude(location.getLatitude());
                    _element.setLocation(rLoc);
                }

                User user = UserManager.getCurrentUser(this);
                _element.setUser(user);
                // Saving starts only after every field is set; its result arrives later through
                // the observer callbacks below.
                _element.save();
            }
        }
    }

    // DataObjectObserver Interface
    @Override
    public void dataObjectDoesNotExist(DataObject data) {
        displayMessage(getString(R.string.element_upload_send_result_error_title), getString(R.string.element_upload_send_result_error_message));
        endOfNetworkOperation();
    }

    @Override
    public void dataObjectWasUpdated(DataObject data) {
        // Updates for other objects are ignored, and an update that leaves the element dirty keeps
        // the screen in its in-progress state.
        if (data == _element) {
            if (!data.isDirty()){
                successfullNetworkOperation();
            }
        }
    }

    @Override
    public void dataObjectNetworkProgressChanged(DataObject data, float progress) {
        // The fraction is scaled to whole percent, e.g. 0.42 becomes 42; a fractional percent is
        // truncated, so 0.999 becomes 99.
        ui_progressView.setProgress((int)(progress * 100.0));
    }

    @Override
    public void dataObjectStartedNetworkOperation(DataObject data) {
        ui_statusTitle.setText(R.string.element_upload_in_progress);
        ui_progressView.setVisibility(View.VISIBLE);
        ui_progressView.setProgress(0);
    }

    @Override
    public void dataObjectDataCouldNotBeLoaded(DataObject data, int errorCode, String errorMessage) {
        displayMessage(getString(R.string.element_upload_send_result_error_title), getString(R.string.element_upload_send_result_error_message));
        endOfNetworkOperation();
    }

    private void successfullNetworkOperation(){
        displayMessage(getString(R.string.element_upload_send_result_success_title), getString(R.string.element_upload_send_result_success_message));
        endOfNetworkOperation();
    }

    /**
     * Hides the bar, enables the finish button and clears the status line.
     */
    private void endOfNetworkOperation(){
        ui_progressView.setVisibility(View.INVISIBLE);
        ui_finishButton.setEnabled(true);
        ui_statusTitle.setText("");
    }

    // SettingsProtocol
    @Override
    public void setPreferenceValue(String key, String value) {
        // Preferences are delegated to Tools with the host activity as context.
        Tools.setPreferenceValue(key, value, getActivity());
    }

    @Override
    public String getPreferenceValueForKey(String key) {
        return Tools.getPreferenceValueForKey(key, getActivity());
    }

    // OnClickListener
    @Override
    public void onClick(View view) {
        if (view == ui_finishButton){
            // A still-dirty element means the save never completed, so the host is told the upload
            // was cancelled.
            if (_element.isDirty()){
                _elementUploadDelegate.elementUploadCancelled();
            } else {
                _elementUploadDelegate.childElementWasUploaded();
            }
        }
    }
}
