/*
 * Collects a child element for upload (title, description, an optional photo and an optional
 * device location) and launches ElementUploadResultActivity with them as extras once every
 * prerequisite is met. Pressing submit sets a flag and calls prepareElementToSend. That call may
 * start asynchronous work: connecting a Google Play services location client, requesting location
 * updates, or checking or connecting the current user. Each of those callbacks calls
 * prepareElementToSend and tryToSendElement again, and the upload starts on the first call where
 * submit was pressed, the element is ready and nothing has been sent yet. Photos come from a
 * camera or gallery activity, content or web sources are copied to internal storage on a
 * background thread, and updateBasicLayout keeps the inputs and the submit button in step with the
 * busy state and the parent element's upload rules.
 */
package com.garredor.rainbow.idj.gui.customActivities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.api.system_interfaces.SettingsProtocol;
import com.garredor.rainbow.api.types.User;
import com.garredor.rainbow.api.user_management.UserManager;
import com.garredor.rainbow.idj.Constantes;
import com.garredor.rainbow.idj.R;
import com.garredor.rainbow.idj.Tools;
import com.garredor.rainbow.idj.gui.UserManagement.UserConnectActivity;
import com.garredor.rainbow.idj.gui.customViews.RB_Button;
import com.garredor.rainbow.idj.model.ElementBased.RB_Element;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The fragment is its own listener for location updates, user checks, clicks and Play services
 * connection events, so all those callbacks arrive on this one instance and share its fields.
 */
public class ElementUploadFragment extends Fragment implements LocationListener, UserManager.UserManagerProtocol, View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	private static final String kSTART_WITH_PHOTO_UPLOAD_PARAM_KEY = "START_WITH_PHOTO_UPLOAD";

	private static final String TAG = "ElementUploadFragment";

	//this is used only for testing
	public static Uri TEST_IMAGE_URI = null;

	/**
	 * Request codes for startActivityForResult; they differ from each other and from
	 * REQUEST_CHECK_SETTINGS, GOOGLE_PLAY_FIX_RESULT_CODE and ELEMENT_UPLOAD_REQUEST_CODE because
	 * onActivityResult branches on them.
	 */
	public static int REQUEST_TAKE_A_PICTURE = 0;
	public static int REQUEST_PICK_A_PICTURE_FROM_GALLERY = 1;
	/**
	 * Selects the prefix and extension in getOutputMediaFile; any other value yields no file.
	 */
	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;
    /**
     * Request code of the Play services error dialog; a RESULT_OK reply rebuilds and reconnects
     * the location client.
     */
    public static final int GOOGLE_PLAY_FIX_RESULT_CODE = 876;

	/**
	 * Request code of the upload activity; its result decides whether the element counts as sent
	 * or may be submitted again.
	 */
	private static int ELEMENT_UPLOAD_REQUEST_CODE = 999;

	// Fields
	private EditText _titleTF;
	private EditText _descriptionTF;
	private ImageView _photoPreviewImageView;
	private CheckBox _rulesCheckbox;
	private CheckBox _locationCheckbox;
	private View _rulesArea;
    private ImageView _displayRulesImage;
	private RB_Button _submitButton;
	private RB_Button _cancelButton;
	private TextView _errorLabel;
	private ProgressBar _progressBar;

	/**
	 * Downscaled preview bitmap owned by this fragment; resetPicture recycles it before it is
	 * replaced, and updateBasicLayout checks its presence for the image requirement.
	 */
	private Bitmap _selectedPicture;
	/**
	 * Path of the file the preview was decoded from; this path, not the bitmap, is what the upload
	 * activity receives.
	 */
	private String _selectedPicturePath;

	/**
	 * Accepted fix for the upload; null until one with non-zero latitude and longitude is found,
	 * and cleared again in onStop.
	 */
	private Location _location;

	/**
	 * True while the progress bar shows; updateBasicLayout disables every input while it is set.
	 */
	private boolean _networkOperationInProgress = false;
	/**
	 * Together with the next two flags this gates tryToSendElement: an upload starts only when
	 * submit was pressed, prepareElementToSend found location and user available, and no upload
	 * has been launched yet.
	 */
	private boolean _elementHasBeenSent = false;
	private boolean _elementIsReadyForShipment = false;
	private boolean _submitButtonPressed = false;

	/**
	 * Output URI handed to the camera or gallery, then replaced by whatever the result returns,
	 * and finally by the internal copy's file URI.
	 */
	private Uri _savedImageUri;

	/**
	 * Current user once validated; while null, prepareElementToSend asks UserManager and waits for
	 * its callback.
	 */
	private User _user;

	/**
	 * Hosting activity, cast in onAttach; it supplies the parent element and settings and receives
	 * the uploaded and cancelled notifications.
	 */
	private ElementUploadFragmentProtocol _delegate;

	/**
	 * Request code for the system dialog that offers to change location settings.
	 */
	static final int REQUEST_CHECK_SETTINGS = 2;

	/**
	 * Contract the host activity must implement; it is also passed to UserManager as its settings
	 * source.
	 */
	public interface ElementUploadFragmentProtocol extends SettingsProtocol {
		public RB_Element getParentElement();

		public void childElementWasUploaded();

		public void elementUploadCancelled();
	}


	//location stuff
	private GoogleApiClient _googleApiClient;
	/**
	 * Creates the client once and starts connecting unless a connection is up or underway;
	 * onConnected then reruns prepareElementToSend and tryToSendElement, and errors go to
	 * onConnectionFailed.
	 */
	private synchronized void buildGoogleApiClient() {
		if(_googleApiClient == null){
			_googleApiClient = new GoogleApiClient.Builder(this.getActivity())
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.addApi(LocationServices.API)
					.build();
		}

		if(!_googleApiClient.isConnected() && !_googleApiClient.isConnecting())
			_googleApiClient.connect();
	}

	/**
	 * Entered when no usable location is known: warns the user, then asks whether device settings
	 * allow a high-accuracy request. If they do, live updates go to onLocationChanged; if a
	 * settings change can fix it, the system dialog starts and its RESULT_OK reply under
	 * REQUEST_CHECK_SETTINGS retries.
	 */
	private void failedToObtainLocation(){
		Toast.makeText(getActivity(), R.string.element_upload_geoloc_error, Toast.LENGTH_LONG).show();

		// Milliseconds: 10000 is the desired update interval, 5000 the fastest rate this listener
		// accepts.
		final LocationRequest mLocationRequest = new LocationRequest();
		mLocationRequest.setInterval(10000);
		mLocationRequest.setFastestInterval(5000);
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
				.addLocationRequest(mLocationRequest);

		PendingResult<LocationSettingsResult> result =
				LocationServices.SettingsApi.checkLocationSettings(_googleApiClient, builder.build());

		result.setResultCallback(new ResultCallback<LocationSettingsResult>() {

			@Override
			public void onResult(@NonNull LocationSettingsResult result) {
				final Status status = result.getStatus();
				final LocationSettingsStates states = result.getLocationSettingsStates();
				switch (status.getStatusCode()) {
					case LocationSettingsStatusCodes.SUCCESS:
						// All location settings are satisfied. The client can initialize location
						// requests here.
						setActivityIndicatorVisible(true);
						// The busy indicator stays until onLocationChanged accepts a fix and
						// removes these updates, or until onStop drops the client.
						LocationServices.FusedLocationApi.requestLocationUpdates(_googleApiClient,
								mLocationRequest, ElementUploadFragment.this);
						break;
					case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
						// Location settings are not satisfied. But could be fixed by showing the user
						// a dialog.
						try {
							// Show the dialog by calling startResolutionForResult().
							status.startResolutionForResult(
									getActivity(),
									REQUEST_CHECK_SETTINGS);
						} catch (IntentSender.SendIntentException e) {
							// Ignore the error.
						}
						break;
					// Any other status leaves _location null, so the element stays not ready until
					// prepareElementToSend runs again.
					default:
						break;
				}
			}
		});

	}

	/** Create a file Uri for saving an image or video */
	public static Uri getOutputMediaFileUri(Context context, int type) {
		// Returns a file URI inside the external cache dir; the file itself is not created here.
		return Uri.fromFile(getOutputMediaFile(context, type));
	}

	/** Create a File for saving an image or video */
	private static File getOutputMediaFile(Context context, int type) {

		//we use the external cache dir
		File mediaStorageDir = context.getExternalCacheDir();

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		// The name is IMG_ or VID_ plus the local time to the second in yyyyMMdd_HHmmss form, so
		// two requests within the same second get the same path.
		File mediaFile;
		if (type == ElementUploadFragment.MEDIA_TYPE_IMAGE){
			mediaFile = new File(mediaStorageDir.getPath() + File.separator +
					"IMG_"+ timeStamp + ".jpg");
		} else if(type == ElementUploadFragment.MEDIA_TYPE_VIDEO) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator +
					"VID_"+ timeStamp + ".mp4");
		} else {
			// Any type other than image or video yields null.
			return null;
		}

		return mediaFile;
	}

	/**
	 * Loads a local image file as the preview. Null or empty paths are ignored and leave the
	 * current picture in place; otherwise the previous bitmap is released before decoding.
	 */
	private void photoSelected(String photoPath){
		if(photoPath == null || photoPath.isEmpty())
			return;

		resetPicture();

		try {
			// Decoded at the preview's measured width and height to keep memory down; only a
			// successful decode records the path that tryToSendElement sends.
			Bitmap thumbnail = Tools.decodeSampledBitmapFromFile(photoPath, _photoPreviewImageView.getMeasuredWidth(), _photoPreviewImageView.getMeasuredHeight());
			if( thumbnail != null ){
				_selectedPicture = thumbnail;
				_selectedPicturePath = photoPath;

				_photoPreviewImageView.clearColorFilter();
				_photoPreviewImageView.setImageBitmap(_selectedPicture);

			} else {
				// A null decode leaves the picture reset, so an upload that needs an image stays
				// disabled.
				Toast.makeText(this.getActivity(), R.string.photo_upload_choose_error_image_message, Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			// Any decode failure likewise leaves no picture, without a message.
			resetPicture();
		}

		// Relayout, then updateBasicLayout either re-enables submit or restores the camera
		// placeholder when no picture was kept.
		_photoPreviewImageView.getParent().requestLayout();
		updateBasicLayout();
	}

	/**
	 * Checks the two prerequisites, location and user, and records in _elementIsReadyForShipment
	 * whether both are available now. It never sends; when one is missing it starts the work whose
	 * callback calls it again. With the location box unchecked or a fix already held, only the
	 * user matters.
	 */
	private void prepareElementToSend(){

		//sometimes we need to wait - i.e. when we fall back to listening for location changes
		_elementIsReadyForShipment = true;


		//FIRST, location
		if(_locationCheckbox.isChecked() && _location == null){
			//check if location was already chosen
			if(_googleApiClient != null && _googleApiClient.isConnected()){
				// Uses the last known fix; a reading with latitude or longitude exactly 0 counts
				// as no fix and falls back to live updates.
				_location = LocationServices.FusedLocationApi.getLastLocation(_googleApiClient);
				if(_location == null || _location.getLatitude() == 0 || _location.getLongitude() == 0){
					_location = null;
					failedToObtainLocation();
				}
			} else {
				// Not connected yet: connecting leads to onConnected, which repeats this method.
				buildGoogleApiClient();
			}

			// Example: box checked and client still connecting, so _location is null; the element
			// is not ready and tryToSendElement does nothing until onConnected or
			// onLocationChanged retries.
			_elementIsReadyForShipment = (_location == null) ? false : true;
		}

		//SECOND, user
		if(_user == null) {
			// Returns without a user; validUserWasFound or the user-connect activity result sets
			// _user and retries.
			_elementIsReadyForShipment = false; //we have to wait for the user
			UserManager.Get(_delegate).checkCurrentUser(this);

			return;
		}
	}

	/**
	 * Releases the bitmap memory unless already recycled and forgets the path, so no stale image
	 * goes with the upload.
	 */
	private void resetPicture() {
		if(_selectedPicture != null && !_selectedPicture.isRecycled())
			_selectedPicture.recycle();
		_selectedPicturePath = null;
		_selectedPicture = null;
	}


	/**
	 * Shows or hides the progress bar and, through updateBasicLayout, disables or re-enables every
	 * input while it shows.
	 */
	private void setActivityIndicatorVisible(boolean visible)
	{
		_networkOperationInProgress = visible;
		if( visible )
			_progressBar.setVisibility(View.VISIBLE);
		else
			_progressBar.setVisibility(View.GONE);

		updateBasicLayout();
	}

	/**
	 * Recording the press first lets the asynchronous retries started by prepareElementToSend
	 * complete the send later without a second tap.
	 */
	private void submitButtonPressed(){

		_submitButtonPressed = true;
		prepareElementToSend();

		tryToSendElement();
	}

	/**
	 * Shows the busy indicator, then copies _savedImageUri to internal storage off the UI thread;
	 * the copy posts back to the UI thread when done.
	 */
	private void triggerRemotePictureAcquiring()
	{
		displayImagePreviewLoadIndicator();
		new Thread(new Runnable() {
			public void run() {
				uploadFromWebToDev2a("image_file_name.jpg",_savedImageUri);
			}
		}).start();

	}

	/**
	 * Launches the upload activity at most once per press: the sent flag blocks repeated calls
	 * from location, connection and user callbacks until a cancelled upload clears it. Image path
	 * and location extras are added only when present.
	 */
	private void tryToSendElement(){

		// if we got everything ready, send it up!
		if(!_elementHasBeenSent && _elementIsReadyForShipment && _submitButtonPressed){
			Intent i = new Intent(getContext(), ElementUploadResultActivity.class);

			// Parent ID, title and description are always sent, even when empty; the requirements
			// are enforced only through the submit button's enabled state.
			i.putExtra(ElementUploadResultActivityFragment.ELEMENT_TO_UPLOAD_PARENT_ID_KEY, _delegate.getParentElement().getID());
			i.putExtra(ElementUploadResultActivityFragment.ELEMENT_TO_UPLOAD_TITLE_KEY, _titleTF.getText().toString());
			i.putExtra(ElementUploadResultActivityFragment.ELEMENT_TO_UPLOAD_DESCRIPTION_KEY, _descriptionTF.getText().toString());
			if(_selectedPicturePath != null && _selectedPicturePath.length() > 0)
				i.putExtra(ElementUploadResultActivityFragment.ELEMENT_TO_UPLOAD_IMG_URL_KEY, _selectedPicturePath);

			if(_location != null)
				i.putExtra(ElementUploadResultActivityFragment.ELEMENT_TO_UPLOAD_LOCATION_KEY, _location);
			startActivityForResult(i, ELEMENT_UPLOAD_REQUEST_CODE);

			// Set right after launching so later callbacks cannot start a second upload activity.
			_elementHasBeenSent = true;
		}

	}


	/**
	 * Recomputes enabled and visible states from the current fields; it runs after changes to busy
	 * state, picture, title or the rules box.
	 */
	private void updateBasicLayout()
	{
		_submitButton.setEnabled(!_networkOperationInProgress);
		_cancelButton.setEnabled(!_networkOperationInProgress);
		_descriptionTF.setEnabled(!_networkOperationInProgress);
		_titleTF.setEnabled(!_networkOperationInProgress);
		_photoPreviewImageView.setEnabled(!_networkOperationInProgress);
		_rulesCheckbox.setEnabled(!_networkOperationInProgress);

		// The error label is hidden whenever it holds no text.
		if( _errorLabel.getText().length() > 0 )
			_errorLabel.setVisibility(View.VISIBLE);
		else
			_errorLabel.setVisibility(View.GONE);

		//decide if UI is enabled
		if(!_networkOperationInProgress) {
			// Submit is enabled only when every requirement the parent element declares is met:
			// accepted rules, a picture and a non-empty title. Example: a parent that needs a
			// title, with the title empty, keeps submit disabled even with a picture chosen.
			boolean enableUI = true;

			//rules are not accepted
			if(_delegate.getParentElement().userUploadHasSpecialRules() && !_rulesCheckbox.isChecked())
				enableUI = false;

			//requires image
			if(_selectedPicture == null) {
				if(_delegate.getParentElement().userUploadNeedsImage())
					enableUI = false;

				// With no picture, the preview doubles as the take-picture button, tinted with the
				// current elements color.
				_photoPreviewImageView.setColorFilter(SettingsManager.GetInstance().getCurrentSettings().getElementsColor());
				_photoPreviewImageView.setImageResource(R.drawable.take_picture_button);
			}

			//requires title and title is empty
			if(_delegate.getParentElement().userUploadNeedsTitle() && _titleTF.getText().length() <= 0)
				enableUI = false;

			_submitButton.setEnabled(enableUI);
		}

	}

	private void uploadFromWebToDev2a(String destinationFileName,Uri imgUri)
	{
		try{
			InputStream input = imgUri.toString().startsWith("content://") ? getActivity().getContentResolver().openInputStream(imgUri) : new URL(imgUri.toString()).openStream();
			// 32 KB buffer for the decode.
			BufferedInputStream in = new BufferedInputStream(input,32 * 1024);
			OutputStream out = getActivity().openFileOutput(destinationFileName, Context.MODE_PRIVATE);

			// Decode the file into a Bitmap
			Bitmap bmp = BitmapFactory.decodeStream(in);

			// Save the bitmap to our internal storage
			bmp.compress(Bitmap.CompressFormat.JPEG, 75, out);
			in.close();
			out.close();

			// This local file path is what photoSelected and, later, the upload receive.
			_savedImageUri = Uri.fromFile(getActivity().getFileStreamPath(destinationFileName));
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					removeImagePreviewLoadIndicator();
					photoSelected(_savedImageUri.getPath());
				}
			});
		}catch(Exception e) {
			e.printStackTrace();
			// Posted through a view, which also holds when the activity has gone meanwhile.
			_progressBar.post(new Runnable() {
				public void run() {
					removeImagePreviewLoadIndicator();
				}
			});
		}
	}

	// Public methods
	public void displayImagePreviewLoadIndicator(){
		setActivityIndicatorVisible(true);
	}

	/**
	 * Shows the rules area only for parents with special upload rules, then refreshes the enabled
	 * states.
	 */
	public void layoutForParentElement(RB_Element parent){
		if( parent.userUploadHasSpecialRules() )
			_rulesArea.setVisibility(View.VISIBLE);
		else
			_rulesArea.setVisibility(View.GONE);

		updateBasicLayout();
	}

	/**
	 * Sends the user to sign in; a RESULT_OK reply under PICK_USER_REQUEST reloads the current
	 * user and retries the send.
	 */
	@Override
	public void noUserWasFound() {
		Intent i = new Intent(getActivity(), UserConnectActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		this.startActivityForResult(i, UserConnectActivity.PICK_USER_REQUEST);
	}


	/**
	 * Routes each activity result by request code; only RESULT_OK and RESULT_CANCELED are acted
	 * on.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if(resultCode == Activity.RESULT_OK){

			if(requestCode == UserConnectActivity.PICK_USER_REQUEST){ //user did connect, check and load back the current value for _user
				_user = UserManager.getCurrentUser(_delegate);
				prepareElementToSend();
				tryToSendElement();
			} else
			if((requestCode == REQUEST_PICK_A_PICTURE_FROM_GALLERY) || (requestCode == REQUEST_TAKE_A_PICTURE))
			{

				// A returned data URI overrides the path prepared before launch; without one, a
				// URI given as the action is tried instead.
				if(data != null){
					if(data.getData() != null)
						_savedImageUri = data.getData();

					//some devices return the photo uri as the action
					if(data.getData() == null && data.getAction() != null)
					{
						try{
							_savedImageUri = Uri.parse(data.getAction());
						} catch (Exception e){
							Log.e(TAG,"Photo data as action error : "+data.getAction());
						}
					}
				}


				if(_savedImageUri != null){

					//verify the uri
					String _savedImageUriString = _savedImageUri.toString();

					// content and http URIs are first copied in the background; anything else is
					// treated as a local file and used only if it exists, so a camera that wrote
					// nothing leaves the picture unchanged.
					if(_savedImageUriString.startsWith("content:") || _savedImageUriString.startsWith("http")) { //content stream, specific for pickAFromGallery activity => photo from a gallery
						triggerRemotePictureAcquiring();
					} else { //file, specific for captureAPicture activity => photo from camera
						File file = new File(_savedImageUri.getPath());
						if(file.exists()){
							photoSelected(_savedImageUri.getPath());
						}
					}
				}
			} else if(requestCode == GOOGLE_PLAY_FIX_RESULT_CODE){
                if(resultCode == Activity.RESULT_OK){
                    buildGoogleApiClient();
                }

            } else if(requestCode == REQUEST_CHECK_SETTINGS){ //location was turned on, look for it again
				// Settings were changed, so prepareElementToSend looks for the location again.
				prepareElementToSend();
				tryToSendElement();
			} else if(requestCode == ELEMENT_UPLOAD_REQUEST_CODE){
				// Upload succeeded: clear any error, keep the element marked sent, and notify the
				// host.
				_errorLabel.setText("");

				_elementHasBeenSent = true;
				_delegate.childElementWasUploaded();
			}

		}
		else if(resultCode == Activity.RESULT_CANCELED){

			// Upload cancelled: both flags reset so another press of submit launches it again.
			if(requestCode == ELEMENT_UPLOAD_REQUEST_CODE){
				_elementHasBeenSent = false;
				_submitButtonPressed = false; //this way it can be resubmitted
			}

		}

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fails at attach time when the host lacks the protocol, since the other methods rely on
		// _delegate.
		try {
			_delegate = (ElementUploadFragmentProtocol) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement ElementUploadFragmentProtocol");
		}
	}


	@Override
	public void onClick(View v) {
        // Dispatches by identity on the views registered in onCreateView; the rules checkbox only
        // refreshes the submit state.
        if(v == _displayRulesImage)
            showRulesForUpload();
        else if(v == _submitButton)
			submitButtonPressed();
		else if(v == _photoPreviewImageView)
			userWantToTakePicture();
		else if(v == _rulesCheckbox)
			updateBasicLayout();
		else if(v == _cancelButton)
			_delegate.elementUploadCancelled();
	}


	@Override
	public void onConnected(Bundle bundle) {
		// Client connected: rerun the prerequisites, which can now read the last location.
		prepareElementToSend();
		tryToSendElement();
	}


	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
        // Determine whether this error is resolvable
        int statusCode = connectionResult.getErrorCode();
        // A user-resolvable error shows the Play services dialog, whose reply arrives as
        // GOOGLE_PLAY_FIX_RESULT_CODE; otherwise the location-settings path is taken.
        if (GoogleApiAvailability.getInstance().isUserResolvableError(statusCode))   {
            // Show Google Play Services error dialog
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
                    statusCode,
                    getActivity(),
                    GOOGLE_PLAY_FIX_RESULT_CODE);
            // Show error dialog
            dialog.show();
        }   else   {
            failedToObtainLocation();

            tryToSendElement();
        }
	}

	@Override
	public void onConnectionSuspended(int i) {
		// Only logged; nothing is retried here.
		Log.e("Play services", "public void onConnectionSuspended(int i) : i="+ i);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Create the view of the fragment
		View rootView = inflater.inflate(R.layout.fragment_element_upload, container, false);

		// UI Fields initial setup
        _displayRulesImage = ((ImageView) rootView.findViewById(R.id.display_rules_image));
        _displayRulesImage.setOnClickListener(this);
		_photoPreviewImageView = ((ImageView)rootView.findViewById(R.id.img_photo_preview));
		_photoPreviewImageView.setOnClickListener(this);
		_submitButton = (RB_Button) rootView.findViewById(R.id.btn_send_element);
		_submitButton.setOnClickListener(this);
		_cancelButton = (RB_Button) rootView.findViewById(R.id.btn_exit_photo);
		_cancelButton.setOnClickListener(this);

		_rulesArea = rootView.findViewById(R.id.upload_rules_area);
		_rulesCheckbox = (CheckBox) rootView.findViewById(R.id.checkBox_accepts_rule);
		_rulesCheckbox.setOnClickListener(this);

		_locationCheckbox = ((CheckBox) rootView.findViewById(R.id.element_upload_geoloc_checkbox));

        //disable location when Google Play services are unavailable and can't be fixed by the user
        int gpsStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity());
        // Location stays offered when Play services are available or the user can fix them;
        // otherwise the box is unchecked and hidden, so prepareElementToSend skips location.
        if(gpsStatus != ConnectionResult.SUCCESS && !GoogleApiAvailability.getInstance().isUserResolvableError(gpsStatus)){
            _locationCheckbox.setChecked(false);
            _locationCheckbox.setVisibility(View.GONE);
        }

		_titleTF = ((EditText) rootView.findViewById(R.id.element_upload_title_tf));
		_titleTF.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Re-evaluates the title requirement as the user types.
				updateBasicLayout();
			}
		});

		_descriptionTF = ((EditText) rootView.findViewById(R.id.element_upload_description_tf));
		_progressBar = (ProgressBar)rootView.findViewById(R.id.upload_progress_bar);
		_errorLabel = (TextView) rootView.findViewById(R.id.text_for_submit_error);

		return rootView;
	}


	@Override
	public void onLocationChanged(Location location) {
		// Accepts only fixes with non-zero latitude and longitude; the first accepted one
		// completes the location prerequisite, retries the send and stops further updates.
		if(location != null){
			if(location.getLongitude() != 0 && location.getLatitude() != 0){
				_location = location;
				prepareElementToSend();
				tryToSendElement();
				//once we have a position, we no longer need location updates
				LocationServices.FusedLocationApi.removeLocationUpdates(
						_googleApiClient, this);
				setActivityIndicatorVisible(false);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		//layout the UI for the parent element
		RB_Element element = _delegate.getParentElement();
		// Layout is skipped when the host has no parent element.
		if(element != null)
			layoutForParentElement(element);
	}

	@Override
	public void onStop() {
		super.onStop();
		// The client is dropped and the location forgotten, so a new client and a fresh fix are
		// obtained after a restart. Awaited location updates end with it, and so does their
		// progress indicator: the inputs are usable again and submit starts over.
		if(_googleApiClient != null){
			if(_googleApiClient.isConnected() || _googleApiClient.isConnecting())
				_googleApiClient.disconnect();

			_googleApiClient = null;
			setActivityIndicatorVisible(false);
		}
		_location = null;
	}

	@Override
	public void pendingUserWasFound(User validUser) {
		// A pending user is treated like no user and sent to sign in.
		noUserWasFound();
	}

	public void pickPictureFromGalery() {

		Intent pickPhotoIntent=new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		// A cache file URI is offered as output; a data URI returned by the picker replaces it in
		// onActivityResult.
		_savedImageUri = getOutputMediaFileUri(getContext(), MEDIA_TYPE_IMAGE);
		pickPhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, _savedImageUri);

		// Create and start the chooser
		Intent chooser = Intent.createChooser(pickPhotoIntent, getString(R.string.photo_upload_alert_pickAPicture));

		startActivityForResult(chooser, REQUEST_PICK_A_PICTURE_FROM_GALLERY);
	}

	public void removeImagePreviewLoadIndicator(){

		setActivityIndicatorVisible(false);
	}

    public void showRulesForUpload(){
        // Opens the parent element's rules value through Tools.getIntentForUrl, with the rules
        // page title as an extra.
        Intent intent = Tools.getIntentForUrl(this.getActivity(), _delegate.getParentElement().getUserUploadSpecialRules());
        intent.putExtra(Constantes.kPageTitleExtraKey,getResources().getString(R.string.upload_photo_rule_title));
        startActivity(intent);
    }

	public void takePictureFromCamera(){
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// The camera writes to a new cache file whose URI is kept in _savedImageUri for
		// onActivityResult.
		_savedImageUri = getOutputMediaFileUri(getContext(), MEDIA_TYPE_IMAGE);
		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, _savedImageUri);

		// Create and start the chooser
		Intent chooser = Intent.createChooser(takePictureIntent, getString(R.string.photo_upload_alert_takeAPicture));

		startActivityForResult(chooser, REQUEST_TAKE_A_PICTURE);
	}


	public void userWantToTakePicture(){

		// A set TEST_IMAGE_URI skips the dialog and goes straight to the background copy.
		if(TEST_IMAGE_URI != null){
			_savedImageUri = TEST_IMAGE_URI;
			triggerRemotePictureAcquiring();
			return;
		}

		final CharSequence[] options = { getString(R.string.photo_upload_alert_takeAPicture), getString(R.string.photo_upload_alert_pickAPicture) };
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getResources().getString(R.string.photo_upload_alert_choseMetohd));
		builder.setItems(options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Item order matches options: 0 is the camera, 1 the gallery.
				if (which == 0)
					takePictureFromCamera();
				else if (which == 1) {
					pickPictureFromGalery();
				}
			}
		});
		builder.create().show();
	}

	@Override
	public void userWasDisconnected(User justDisconnectedUser) {
		//redirect user to connect
		noUserWasFound();
	}

	@Override
	public void validUserWasFound(User validUser) {
		// A user that exists only locally is not accepted and is sent to sign in like a missing
		// one.
		if(!validUser.existsOnlyLocally()){
			_user = validUser;
			prepareElementToSend();
			tryToSendElement();
		} else
			noUserWasFound();


	}

	@Override
	public void validUserWasFoundButMissingPassword(User partialUser) {
		noUserWasFound();
	}
}
