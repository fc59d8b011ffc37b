/*
 * Main screen that rebuilds itself whenever new app settings arrive. appSettingsUpdated does the
 * rebuild in order: it swaps in the menu fragment for the configured style, loads the modules into
 * that fragment, lays out the feed icons, sets the background and colors, asks the user manager to
 * check the current user, rebuilds the side drawer and passes the beacon list to the shared beacon
 * scanner. The user manager callbacks add or remove the account entry in the drawer and can send
 * the user to the gatekeeper. The scanner callbacks, registered in onResume and cleared in
 * onPause, switch the Bluetooth status between an icon and a count. Taps on menu modules and on
 * feed icons both go through moduleWasSelected.
 */
package com.garredor.rainbow.idj.gui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garredor.rainbow.api.settings_management.AppSettings;
import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.api.types.Beacon;
import com.garredor.rainbow.api.types.MainMenuStyle;
import com.garredor.rainbow.api.types.User;
import com.garredor.rainbow.api.user_management.UserManager;
import com.garredor.rainbow.idj.BeaconScannerManager;
import com.garredor.rainbow.idj.R;
import com.garredor.rainbow.idj.Tools;
import com.garredor.rainbow.idj.gui.UserManagement.UserAccountActivity;
import com.garredor.rainbow.idj.gui.UserManagement.UserGatekeeperActivity;
import com.garredor.rainbow.idj.gui.customActivities.barcode.ScannerActivity;
import com.garredor.rainbow.idj.gui.customActivities.beacons.BeaconListActivity;
import com.garredor.rainbow.idj.gui.customViews.AsynchronousImageView;
import com.garredor.rainbow.idj.gui.customViews.ModuleButtonView;
import com.garredor.rainbow.idj.gui.customViews.RB_Button;
import com.garredor.rainbow.idj.gui.dialogs.ErrorDialog;
import com.garredor.rainbow.idj.gui.dialogs.TextFieldDialog;
import com.garredor.rainbow.idj.gui.mainmenus.CircularMenu;
import com.garredor.rainbow.idj.gui.mainmenus.IconGridMenu;
import com.garredor.rainbow.idj.gui.mainmenus.MainMenuDelegate;
import com.garredor.rainbow.idj.gui.mainmenus.MainMenuProtocol;
import com.garredor.rainbow.idj.model.BeaconWrapper;
import com.garredor.rainbow.idj.model.StatsManager.StatsManager;
import com.garredor.rainbow.idj.model.datatypes.RB_Data;
import com.garredor.rainbow.idj.model.modules.ModuleWrapper;
import com.garredor.rainbow.idj.model.retriever.RB_DataRequest;

import java.util.ArrayList;
import java.util.List;

public class RainbowActivity extends AbstractRemoteActivity implements View.OnClickListener, MainMenuDelegate, UserManager.UserManagerProtocol, NavigationView.OnNavigationItemSelectedListener, BeaconScannerManager.BeaconScannerManagerDelegate{
	
	private final int CODE_RETOUR = 1;
	/**
	 * Set by validUserWasFound and cleared by noUserWasFound; configureNavigationView reads it to
	 * decide whether the account entry is added.
	 */
	private boolean _shouldDisplayAccountButton = false;
	
	/**
	 * Item ids given to the drawer entries in configureNavigationView and matched in
	 * onNavigationItemSelected, so each must stay distinct.
	 */
	private final int MENU_ACTION_QRCODE = 1001;
	private final int MENU_ACTION_BEACON = 1002;
	private final int MENU_ACTION_ACCOUNT = 1003;
	private final int MENU_ACTION_CREDITS = 1004;
	
	/**
	 * Menu fragment now in the wrapper, cast to Fragment when added or removed; null until the
	 * first switchToMainMenuStyle.
	 */
	private MainMenuProtocol _menuController;
	/**
	 * Style of the fragment held in _menuController, compared in switchToMainMenuStyle so the
	 * fragment is only replaced when the style changes.
	 */
	private MainMenuStyle _menuStyle;
	private ImageView ui_actionMenuButton;
	private NavigationView ui_navigationView;
	private RB_Button ui_bluetoothStatusText;
	private ImageView ui_bluetoothStatusIcon;
	
	/**
	 * Created in onCreate and handed out by getHandler.
	 */
	private Handler _handler;
	
	/**
	 * Entries follow a fixed order: QR code when the device can run the scanner and the settings
	 * allow it, beacons when the settings have any, account when a valid user was found, and
	 * credits in every case.
	 */
	private void configureNavigationView(AppSettings settings){
		Menu menu = this.ui_navigationView.getMenu();
		this.ui_navigationView.setBackgroundColor(settings.getElementsColor());
		
		// Clearing first lets this run again on each settings or account change without stacking
		// duplicate entries.
		menu.clear();
		
        if(ScannerActivity.canBeRunOnThisDevice(this) && settings.hasQrCodeOption()){
        	menu.add(0, MENU_ACTION_QRCODE, 0, R.string.actions_title_qrcode).setIcon(R.drawable.qrcode);
        }
        if(settings.hasBeacons()){
        	menu.add(0, MENU_ACTION_BEACON, 0, R.string.actions_title_ibeacon).setIcon(R.drawable.beacon_status_icon);
        }
        if(this._shouldDisplayAccountButton){
        	menu.add(0, MENU_ACTION_ACCOUNT, 0, R.string.actions_title_account).setIcon(R.drawable.user_account_icon);
        }
        // Always add the credits button
    	menu.add(0, MENU_ACTION_CREDITS, 0, R.string.actions_title_credits).setIcon(R.drawable.credit_button);
	}
	
	/**
	 * The wrapper is stored on the view so onClick can read it back, and the title doubles as the
	 * content description.
	 */
	private ModuleButtonView createIconForFeed(ModuleWrapper embeddedModuleWrapper){
		ModuleButtonView imageView = new ModuleButtonView(this);
		
		String iconUrl = embeddedModuleWrapper.getIconURL();
		String title = embeddedModuleWrapper.getTitle();
		
		imageView.embeddedModuleWrapper = embeddedModuleWrapper;
		imageView.setContentDescription(title);
		imageView.setOnClickListener(this);
		imageView.loadImageFromURLString(iconUrl);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		return imageView;
	}
	
	@Override
	public Handler getHandler(){
		return _handler;
	}
	
	/**
	 * This screen is driven by app settings rather than by a data request, so the data callbacks
	 * are empty.
	 */
	@Override
	protected boolean needsData() {return false;}
	@Override
	protected void displayLoadedData(RB_Data data, RB_DataRequest request) {}
	@Override
	public void downloadedDataIsTheSameAsCachedOne(RB_Data data,RB_DataRequest request) {}
	
	/**
	 * The count stays 0 when Bluetooth is unavailable and is forced to 0 when Bluetooth is off.
	 * For example, 3 configured beacons with Bluetooth off give an empty list and hidden status
	 * views.
	 */
	private void loadBeaconListFromAppSettings(AppSettings settings){
		// Check if we should have a beacon header button
		int numberOfBeacons = 0;
		if(Tools.isBluetoothAvailable()){
			numberOfBeacons = settings.getBeaconCount();
			// check if the user is running RainbowView without bluetooth enabled
			if(numberOfBeacons > 0 && !Tools.isBluetoothEnabled()){
				// The flag in user settings is set by makeUserAwareOfBluetoothNeed, so later calls
				// skip the warning.
				if(!SettingsManager.GetInstance().getUserSettings().isUserAwareOfBluetoothNeed()){
					this.makeUserAwareOfBluetoothNeed();
				}
				numberOfBeacons = 0;
			}
		}
		// The list goes to the scanner even when empty, so the scanner always gets the list for
		// the latest settings.
		ArrayList<BeaconWrapper> beaconList = new ArrayList<BeaconWrapper>(numberOfBeacons);
		
		// Fill the BeaconList with the current beacon list
		if(numberOfBeacons > 0){
			this.ui_bluetoothStatusText.setVisibility(View.VISIBLE);
			this.ui_bluetoothStatusIcon.setVisibility(View.VISIBLE);
			
			// set the custom color matching the settings
			this.ui_bluetoothStatusIcon.setColorFilter(settings.getMainScreenElementsColor());
			this.ui_bluetoothStatusText.setCustomColor(settings.getMainScreenElementsColor());
			
			for(int i = 0; i < numberOfBeacons; i++){
				Beacon beacon = settings.getBeaconAtIndex(i);
				// Null entries are skipped, so the list can hold fewer items than numberOfBeacons.
				if(beacon != null){
					beaconList.add(new BeaconWrapper(beacon));
				}
			}
		}else{
			this.ui_bluetoothStatusIcon.setVisibility(View.GONE);
			this.ui_bluetoothStatusText.setVisibility(View.GONE);
		}
		BeaconScannerManager.GetInstance(this.getApplicationContext()).setBeaconList(beaconList);
	}
	
	/**
	 * The row is emptied before refilling so icons from earlier settings do not remain.
	 */
	private void loadFeedsFromAppSettings(AppSettings settings){
		LinearLayout rowLayout = (LinearLayout) findViewById(R.id.rainbowFeedTable);
		rowLayout.removeAllViews();
		
		// Feed style 1 lays the feeds out vertically
		if(settings.getFeedStyle() == 1) rowLayout.setOrientation(LinearLayout.VERTICAL);
		else rowLayout.setOrientation(LinearLayout.HORIZONTAL);
		
		int nbFeeds = settings.getFeedCount();
		for(int i = 0; i < nbFeeds; i++){
			com.garredor.rainbow.api.types.Module feed = settings.getFeedAtIndex(i);
			if(feed != null){
				ModuleWrapper moduleWrapper = new ModuleWrapper(feed);
				ModuleButtonView moduleButtonView = this.createIconForFeed(moduleWrapper);
				moduleButtonView.setPadding(0, 0, 0, 0);
				// Icons are 30 dip square with 5 dip right and bottom margins, converted to pixels
				// by Tools.getPixelsFromDip.
				int size = Tools.getPixelsFromDip(30,this);
				int marge = Tools.getPixelsFromDip(5,this);
				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(size,size);
				param.setMargins(0, 0, marge, marge);
				rowLayout.addView(moduleButtonView,param);
			
			}
		}
	}

	/**
	 * Callers must set _menuController first, as appSettingsUpdated checks; null modules are left
	 * out of the list.
	 */
	private void loadModulesFromAppSettings(AppSettings settings) {
		int modulesSize = settings.getModuleCount();
		List<ModuleWrapper> moduleList = new ArrayList<ModuleWrapper>(modulesSize);
		
		for(int i = 0; i < modulesSize; i++){
			com.garredor.rainbow.api.types.Module module = settings.getModuleAtIndex(i);
			if(module != null){
				moduleList.add(new ModuleWrapper(module));
			}
		}
		_menuController.loadModuleList(moduleList);
	}

	/**
	 * The warning is recorded in user settings right after it is shown, and
	 * loadBeaconListFromAppSettings checks that record.
	 */
	private void makeUserAwareOfBluetoothNeed() {
		ErrorDialog dialog = new ErrorDialog();
		dialog.setMessage(this.getString(R.string.error_bluetooth_disabled));
		dialog.show(this.getSupportFragmentManager(), "errorDialog");
		SettingsManager.GetInstance().getUserSettings().madeUserAwareOfBluetoothNeed();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// Receives scanner callbacks only while resumed; onPause sets the delegate to null so a
		// paused screen's views are not updated.
		BeaconScannerManager.GetInstance(this.getApplicationContext()).setDelegate(this);
	}
	
    @Override
	public void onPause() {
    	super.onPause();
    	BeaconScannerManager.GetInstance(this.getApplicationContext()).setDelegate(null);
	}
    
	@Override
	public void onBackPressed() {
		// Back closes the right-side drawer if it is open and only leaves the screen when the
		// drawer is closed.
		DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
			drawerLayout.closeDrawer(Gravity.RIGHT);
		  } else {
		    super.onBackPressed();
		  }
	}
	
	@Override
	public void moduleWasSelected(ModuleWrapper module) {
		// A null intent means the module has nothing to open, so no stats event is logged and no
		// activity starts.
		Intent intent = module.prepareIntent(this);
		if(intent != null){
			StatsManager.onEvent(module.getTitle(), this.getBaseContext());
			startActivity(intent);
		}
	}
	
	@Override
	public void onClick(View clickedView) {
		// In this file only feed icons get this listener, so their wrapper takes the same path as
		// menu selections.
		if(clickedView instanceof ModuleButtonView){
			this.moduleWasSelected(((ModuleButtonView)clickedView).embeddedModuleWrapper);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		_handler = new Handler();
		
		this.ui_actionMenuButton = (ImageView) this.findViewById(R.id.actionMenuButton);
		this.ui_navigationView = (NavigationView) this.findViewById(R.id.navigation_view);
		// The listener is set once; the items themselves are rebuilt later by
		// configureNavigationView.
		this.ui_navigationView.setNavigationItemSelectedListener(this);
		this.ui_bluetoothStatusText = (RB_Button) this.findViewById(R.id.bluetooth_status_text);
		this.ui_bluetoothStatusIcon = (ImageView) this.findViewById(R.id.bluetooth_status_icon);
	}
	
	@Override
	public boolean onNavigationItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		case MENU_ACTION_QRCODE:
			this.showScanner();
			break;
		case MENU_ACTION_BEACON:
			// The navigation view is passed only to meet the signature, since showBeacons does not
			// use its sender.
			this.showBeacons(this.ui_navigationView);
			break;
		case MENU_ACTION_ACCOUNT:
			this.showAccount();
			break;
		case MENU_ACTION_CREDITS:
			this.showCredits();
			break;
		default:
			break;
		}
	
		return false;
	}

	private void showAccount() {
		this.startActivity(new Intent(this, UserAccountActivity.class));
	}

	/**
	 * When a custom token may be set, a dialog prefilled with the main settings token is shown
	 * instead of the credits page; otherwise the credits URL of the current settings opens in a
	 * web page.
	 */
	private void showCredits(){
		// If the user can use the debug mode, ask him to enter the appToken to use
		if(SettingsManager.GetInstance().canSetCustomAppToken()){
			TextFieldDialog dialog = new TextFieldDialog();
			dialog.setPrefilledText(SettingsManager.GetInstance().getMainSettings().getToken());
			dialog.setMessage("Entrez ici le jeton de l'application à visualiser. Vous pouvez le trouver dans la section administration de l'atelier.");
			dialog.show(this.getSupportFragmentManager(), "customToken");
		}else{
			Tools.openWebPage(this, SettingsManager.GetInstance().getCurrentSettings().getCreditsUrl());
		}
	}
	
	private void showScanner() {
		this.startActivity(new Intent(this,ScannerActivity.class));
	}
	
	/**
	 * The sender argument is not used.
	 */
	public void showBeacons(View sender){
		// Create the Intent, and start the activity
		this.startActivity(new Intent(this,BeaconListActivity.class));
	}

	/**
	 * Opens the drawer from the right, the same side onBackPressed checks and closes.
	 */
	public void showActionMenu(View sender){
		DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		if(drawerLayout != null){
			drawerLayout.openDrawer(Gravity.RIGHT);
		}
	}
	
	@Override
	protected int getXMLresourceID() {
		return R.layout.main;
	}
	
	@Override
	protected int getXMLmainLayoutID() {
		return R.id.drawer_layout;
	}
	
	/**
	 * Removing the old fragment and adding the new one share one transaction, so both are
	 * committed together. Circular maps to CircularMenu and every other style to IconGridMenu.
	 */
	private void switchToMainMenuStyle(MainMenuStyle menuStyle){
		if(menuStyle != _menuStyle){
			FragmentManager fragmentManager = this.getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();

	    	if(_menuController != null){
	    		transaction.remove(((Fragment) _menuController));
	    	}

	        switch (menuStyle) {
			case Circular:
				_menuController = new CircularMenu();
				break;
			default:
				_menuController = new IconGridMenu();
				break;
			}
	        transaction.add(R.id.main_menu_wrapper,(Fragment) _menuController);
	        
	        transaction.commit();
			// Recording the style lets later updates with the same style keep the current fragment
			// and its state.
			_menuStyle = menuStyle;
		}
	}

	@Override
	public void appSettingsUpdated(SettingsManager settingsManager, AppSettings appSettings) {
		// Settings equal to those already applied are ignored, which skips the rebuild; the null
		// check lets the first update through.
		if(_appSettings != null && _appSettings.equals(appSettings)){return;}
		
		super.appSettingsUpdated(settingsManager, appSettings);
		
		// The style is switched before the modules load, so the modules go to the fragment for the
		// new style.
		switchToMainMenuStyle(appSettings.getMainMenuStyle());
		
		if(_menuController != null){
			this.loadModulesFromAppSettings(appSettings);
		}
		
		this.loadFeedsFromAppSettings(appSettings);
		
		//Background
		AsynchronousImageView backgroundImageView = (AsynchronousImageView)findViewById(R.id.main_image);
		backgroundImageView.loadImageFromURLString(appSettings.getMainBackgroundImageUrl());
		backgroundImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		
		Integer moduleTextColor = appSettings.getElementsColor();
		
		ui_actionMenuButton.setColorFilter(appSettings.getMainScreenElementsColor());
		
		// Configure the userManager to check the current user
		UserManager.Get(this).checkCurrentUser(this);
		
		this.configureNavigationView(appSettings);

		// Configure iBeacons
		this.loadBeaconListFromAppSettings(appSettings);
	}

	@Override
	public void validUserWasFound(User user) {
		// The drawer is rebuilt only when the flag flips, so repeated valid-user callbacks change
		// nothing.
		if(!this._shouldDisplayAccountButton){
			this._shouldDisplayAccountButton = true;
			this.configureNavigationView(SettingsManager.GetInstance().getCurrentSettings());
		}
	}

	@Override
	public void validUserWasFoundButMissingPassword(User user) {
		// A user without a password is handled exactly like having no user.
		this.noUserWasFound();
	}

	@Override
	public void userWasDisconnected(User user) {
		this.noUserWasFound();
	}

	@Override
	public void pendingUserWasFound(User user) {
		this.noUserWasFound();
	}

	@Override
	public void noUserWasFound() {
		// When a registered user is required, the gatekeeper starts without animation, and this
		// screen is not finished here.
		if(SettingsManager.GetInstance().getMainSettings().registeredUserRequired()){
			// If the user is on the main activity anyway, send him to the gatekeeper
			Intent intent = new Intent(this, UserGatekeeperActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			this.startActivity(intent);
		}
		// Make sure to remove the account button if there is no more account opened
		if(this._shouldDisplayAccountButton){
			_shouldDisplayAccountButton = false;
			this.configureNavigationView(SettingsManager.GetInstance().getCurrentSettings());
		}
	}

	@Override
	public void enteredBeaconZone(BeaconScannerManager beaconScannerManager, BeaconWrapper beacon) {
		// The count shown is the scanner's current closest-beacon count, not only the beacon that
		// was entered.
		this.updateBeaconStatus(true, beaconScannerManager.getClosestBeaconCount());
	}

	@Override
	public void exitedBeaconZone(BeaconScannerManager beaconScannerManager, BeaconWrapper beacon) {
		this.updateBeaconStatus(true, beaconScannerManager.getClosestBeaconCount());
	}

	@Override
	public void startedBeaconScanning(BeaconScannerManager beaconScannerManager) {
		// A scan that has just started shows the icon, since the count passed is 0.
		this.updateBeaconStatus(true, 0);
	}

	/**
	 * There are three display states: scanning with nearby beacons shows only the count text,
	 * scanning with none shows only the icon, and not scanning hides both. For example, 2 closest
	 * beacons show the text "2" and hide the icon.
	 */
	private void updateBeaconStatus(boolean beaconScanningActivated, int nbOfClosestBeacons){
		if(beaconScanningActivated){
			if(nbOfClosestBeacons > 0){
				this.ui_bluetoothStatusIcon.setVisibility(View.GONE);
				this.ui_bluetoothStatusText.setVisibility(View.VISIBLE);
				this.ui_bluetoothStatusText.setText(String.valueOf(nbOfClosestBeacons));
			}else{
				this.ui_bluetoothStatusIcon.setVisibility(View.VISIBLE);
				this.ui_bluetoothStatusText.setVisibility(View.GONE);
			}
		}else{
			this.ui_bluetoothStatusText.setVisibility(View.GONE);
			this.ui_bluetoothStatusIcon.setVisibility(View.GONE);
		}
	}

	@Override
	public void stoppedBeaconScanning(BeaconScannerManager beaconScannerManager) {
		this.updateBeaconStatus(false, 0);
	}

	/**
	 * Bluetooth activation and scanner authorization requests are not acted on here.
	 */
	@Override
	public void requestBluetoothActivation(BeaconScannerManager beaconScannerManager) {}

	@Override
	public void requestBeaconScannerAuthorization(BeaconScannerManager beaconScannerManager) {}

	@Override
	public void beaconListUpdated(BeaconScannerManager beaconScannerManager, ArrayList<BeaconWrapper> beaconList) {
		// Uses the scanner's own scanning state instead of assuming it is on.
		this.updateBeaconStatus(beaconScannerManager.isScanning(), beaconScannerManager.getClosestBeaconCount());
	}
}
