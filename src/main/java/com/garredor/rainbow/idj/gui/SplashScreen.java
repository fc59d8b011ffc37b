package com.garredor.rainbow.idj.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.garredor.rainbow.api.settings_management.AppSettings;
import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.api.settings_management.UserSettings;
import com.garredor.rainbow.idj.C2DMReceiver;
import com.garredor.rainbow.idj.Constantes;
import com.garredor.rainbow.idj.R;
import com.garredor.rainbow.idj.Tools;
import com.garredor.rainbow.idj.gui.customViews.AsynchronousImageView;
import com.garredor.rainbow.idj.model.StatsManager.StatsManager;

/**
* Cette activité permet d'afficher le SplashScreen au démarrage de 
* l'application et de le passer après un court instant. Elle gère 
* aussi le routage si l'application est lancée depuis une URL.
*/
public class SplashScreen extends Activity {

	/** 
	 * At the creation of the activity, check if there is a custom Parameter
	 * that tells if the activity was launched with a custom URL.
	 */
    @Override
    public void onCreate(Bundle savedInstance){
    	super.onCreate(savedInstance);	

        // Add the main layout 
    	setContentView(R.layout.splashscreen);
    	
    	// initialize the application context (the application's, which outlives this screen)
    	Constantes.context = getApplicationContext();

    	// The splash image comes from the current settings, which must already be available at
    	// creation.
    	AppSettings settings = SettingsManager.GetInstance().getCurrentSettings();
    	AsynchronousImageView optimizedImageView = (AsynchronousImageView) this.findViewById(R.id.splash_image);
    	optimizedImageView.loadImageFromURLString(settings.getSplashscreenImageUrl());
    	optimizedImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    	
    	Bundle extras = this.getIntent().getExtras();
    	if(extras != null){
    		_internalLink = extras.getString(INTERNAL_LINK_TO_OPEN_EXTRA_KEY);
    	}
    	// Make sure to register the user to Push Notification
    	C2DMReceiver.registerToPushNotification(this);
	}
    
    public static String INTERNAL_LINK_TO_OPEN_EXTRA_KEY = "INTERNAL_LINK_TO_OPEN";
    protected volatile boolean _active = true;
    /**
     * Milliseconds, counted in 100 ms steps, so a touch ends the wait within about 100 ms.
     */
    protected int _splashTime = 2200;
    private boolean _internalLinkWasOpened = false;
    private String _internalLink = null;
    // Add a boolean to check if the app was in the background while redirecting
    // in order to redirect it the next time he comes to this activity.
    private volatile boolean _hasAlreadyWaited = false;
    // The wait thread, started once, so a return here during the wait does not start another.
    private Thread _splashThread = null;
    
    @Override
    protected void onResume(){
    	super.onResume();
    	// On a return here after the wait, such as back from the opened internal link, the delay
    	// is skipped and routing continues.
    	if(_hasAlreadyWaited){
    		redirect();
    	}else if(_splashThread == null){
		    _splashThread = new Thread() {
		        @Override
		        public void run() {
		            try {
		            	int wait = 0;
		            	while(_active && (wait < _splashTime)) {
		                    sleep(100);
		                    if(_active) {
		                        wait += 100;
		                    }
		                }
		            } catch(InterruptedException e) {
		                // do nothing
		            } finally {
		            	// Runs on interrupt too, so routing always happens once the thread ends.
		            	_hasAlreadyWaited = true;
		            	redirect();
		            }
		        }
		    };
		    _splashThread.start();
    	}

    }
    
    @Override
    protected void onStart(){
    	super.onStart();
    	// Only starts a stats session when none exists yet, so returning to this screen does not
    	// count a new one.
    	if(!StatsManager.statsSessionAlreadyExist(this)){
        	StatsManager.onNewSession(this);
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent evt) {
        if(evt.getAction() == MotionEvent.ACTION_DOWN) {
            // A touch skips the rest of the splash delay.
            _active = false;
        }
        return true;
    }
    
    /**
     * The first call with a link only opens the link and keeps this screen. The next call finishes
     * it and routes to the gatekeeper or the main screen.
     */
    private void redirect(){
    	// If the user has an internal link to open, redirect the user to this link
    	if(_internalLink != null && _internalLinkWasOpened == false){
    		_internalLinkWasOpened = true;
    		Tools.openWebPage(this, _internalLink);
    	}else{
    		// Make sure to finish this activity (for the back button)
    		this.finish();
    		
    		// Check if the user has a master password, and redirect him to the gatekeeper
    		AppSettings appSettings = SettingsManager.GetInstance().getMainSettings();
    		UserSettings userSettings = SettingsManager.GetInstance().getUserSettings();
    		Intent intent;
    		// The master password check ignores case, and needs the entered password to be
    		// non-null.
    		if(appSettings.hasMasterPassword() && !userSettings.getEnteredMasterPassword().equalsIgnoreCase(appSettings.getMasterPassword())){
    			intent = new Intent(this, GatekeeperActivity.class);
    		}else{
    			intent = new Intent(this, RainbowActivity.class);
    		}
    		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    		startActivity(intent);
    	}
    }
}
