/*
 * Base screen that reads its intent extras in onStart and either displays a data object passed in
 * the intent or builds a data request and hands it to the RB_DataManager singleton. Every result,
 * whether preloaded, cached or downloaded, goes through foundData to the subclass's
 * displayLoadedData. Subclasses supply the layout IDs and the display code. onCreate sets the
 * layout and finds the toolbar before onStart uses them. Between onStart and onStop the activity
 * observes the settings so the toolbar colour follows changes, and each pause writes the data
 * manager's cache to disk.
 */
package com.garredor.rainbow.idj.gui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.garredor.rainbow.api.settings_management.AppSettings;
import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.api.system_interfaces.SettingsProtocol;
import com.garredor.rainbow.idj.Constantes;
import com.garredor.rainbow.idj.R;
import com.garredor.rainbow.idj.Tools;
import com.garredor.rainbow.idj.model.StatsManager.StatsManager;
import com.garredor.rainbow.idj.model.datatypes.RB_Data;
import com.garredor.rainbow.idj.model.datatypes.RB_DataType;
import com.garredor.rainbow.idj.model.datatypes.RB_ExtraDataDownloadProtocol;
import com.garredor.rainbow.idj.model.retriever.DataHandlerDelegate;
import com.garredor.rainbow.idj.model.retriever.RB_DataManager;
import com.garredor.rainbow.idj.model.retriever.RB_DataRequest;

import java.util.TreeMap;

public abstract class AbstractRemoteActivity extends AppCompatActivity implements DataHandlerDelegate, RB_ExtraDataDownloadProtocol, SettingsProtocol, SettingsManager.AppSettingsObserver
{
    /**
     * Extra key for a ready RB_Data object; when it is present onStart displays it at once and
     * sends no request.
     */
    public static final String kAVAILABLE_OBJECT = "AvailableObject";
    public static final String kELEMENT_ID_EXTRA_KEY = "ElementID";
    public static final String kELEMENT_TYPE_EXTRA_KEY = "ElementType";
	protected AppSettings _appSettings;
	private View _toolbar; //Pour changer sa couleur dynamiquement
	private String m_elementID;
	private RB_DataType m_elementType;
	/**
	 * Read from the "INTENT_URL_KEY" extra in onStart, and used only when no element ID was given.
	 */
	private String _dataUrl = null;
	/**
	 * Set in onStart when the intent carried a preloaded object; needsData reads it to skip the
	 * request.
	 */
	private boolean _hasPreloadedData = false;
	
	/**
	 * Shows the title bar only for a non-empty name. For example, extras without the title key
	 * leave pageName as "", so the view is set to GONE. Nothing happens if the layout has no title
	 * view.
	 */
	private void displayPageTitle(Bundle extras)
	{
		TextView mPageTitle = (TextView)findViewById(R.id.page_title);
		boolean haspageTitleName = false;
		if (mPageTitle != null)
		{
			String pageName = "";
			if (extras.containsKey(Constantes.kPageTitleExtraKey))
				pageName = extras.getString(Constantes.kPageTitleExtraKey);
			if (pageName.length() > 0)
			{
				haspageTitleName = true;
				mPageTitle.setBackgroundColor(SettingsManager.GetInstance().getCurrentSettings().getElementsColor());
				mPageTitle.setTextColor(Color.WHITE);
				mPageTitle.setShadowLayer(4f, 0f, 0f, Color.BLACK);
				mPageTitle.setText(pageName);
				mPageTitle.setVisibility(View.VISIBLE);
			}
		}
		if (mPageTitle != null && haspageTitleName == false)
			mPageTitle.setVisibility(View.GONE);
	}
	
	/**
	 * Returns the raw extra, or null when the intent carries no extras at all.
	 */
	private Object getValueForExtraParam(String inParamName)
	{
		Bundle extras = getIntent().getExtras();
		return extras != null ? extras.get(inParamName) : null;
	}
	
	/**
	 * The request is filled by the overridable configureRequestForDataRetrieval and sent only if
	 * it reports itself valid. Results arrive later through this object's DataHandlerDelegate
	 * callbacks.
	 */
	private void tryToLoadData()
	{
		RB_DataRequest pDataRequest = new RB_DataRequest();
		configureRequestForDataRetrieval(pDataRequest);
		if (pDataRequest.isValid())
		{
			Bundle intentInfos = getIntent().getExtras();
			// Only the presence of the force-refresh key matters, not its value; it makes the
			// manager refresh cached results.
			if (intentInfos != null && intentInfos.containsKey(Constantes.kForceDataRefresh))
				pDataRequest.alwaysUpdateCachedResults();
			RB_DataManager.getInstance().findDataForRequest(pDataRequest, this);
		}
	}
	
	/* Implement SettingsManager.AppSettingsObserver */
    @Override
    public void appSettingsUpdated(SettingsManager manager, AppSettings updatedObject)
    {
        // Keeps the new settings and recolours the toolbar, if the layout has one, from the
        // singleton's current settings.
        _appSettings = updatedObject;
		if (this._toolbar != null)
			this._toolbar.setBackgroundColor(SettingsManager.GetInstance().getCurrentSettings().getElementsColor());
    }
	
	/**
	* Configuration de la requête permettant de récupérer les données à afficher
	**/
	protected void configureRequestForDataRetrieval(RB_DataRequest pRequest)
	{
		// An element ID takes precedence and produces a push retrieval built from the token, the
		// element ID and a fixed action name. Otherwise the URL and the type are applied
		// independently.
		if (m_elementID != null)
		{
			TreeMap<String, String> additionalParameters = new TreeMap<String, String>();
			additionalParameters.put("token", SettingsManager.GetInstance().getCurrentSettings().getToken());
			additionalParameters.put("elemID", m_elementID);
			additionalParameters.put("action", "ACTION_GET_PUSH_ELEMENT");
			pRequest.configurePushDataRetrievalOfType(m_elementType, additionalParameters);
		}
		else
		{
			if (_dataUrl != null)
			{
				pRequest.setUrl(_dataUrl);
				// Defaults to 0 when the intent has no last-update extra.
				pRequest.setContentLastUpdate(getIntent().getLongExtra("INTENT_LAST_UPDATE_KEY", 0));
			}
			// Unknown types are not passed to the request.
			if (m_elementType != null && m_elementType != RB_DataType.RB_DataTypeUnknown)
				pRequest.setDataTypeAndParameters(m_elementType, null);
		}
	}
	
	/**
	 * Callbacks from data objects pass a null request to foundData.
	 */
	@Override
	public void dataObjectHasDownloadedData(RB_Data sender, String url, RB_Data data){
		foundData(data, null);
	}
	/**
	 * Failures, download start, progress and unchanged downloads are ignored, so the screen keeps
	 * whatever it already shows.
	 */
	@Override
	public void dataObjectHasFailedDownloadingData(RB_Data sender, String url, String errorMessage){}
	@Override
	public void dataObjectHasFoundLocalData(RB_Data sender, String url, RB_Data data){
		foundData(data, null);
	}
	
	protected abstract void displayLoadedData(RB_Data data, RB_DataRequest request);
	
	@Override public void downloadHasFailedWithMessage(String message, RB_DataRequest request){}
	@Override public void downloadHasStartedForRequest(RB_DataRequest request){}
    @Override public void downloadHasSucceeded(RB_Data data, RB_DataRequest request)
	{
		foundData(data, request);
	}
    @Override public void downloadProgressChangedTo(float progress, RB_DataRequest request){}
    @Override public void downloadedDataIsTheSameAsCachedOne(RB_Data cachedData, RB_DataRequest request){}
	
	/**
	 * Single point through which every source of data reaches the subclass's display.
	 */
	@Override
	public void foundData(RB_Data dataElement, RB_DataRequest request)
	{
		displayLoadedData(dataElement, request);
	}
	@Override
	public void foundLocalCachedData(RB_Data cachedDataElement, RB_DataRequest request)
	{
		foundData(cachedDataElement, request);
	}
	
	protected Integer	getBackgroundColor()
	{
		return SettingsManager.GetInstance().getCurrentSettings().getBackgroundColor();
	}
	
	/**
	 * Returns false both when the intent has no extras and when the key is absent.
	 */
	protected boolean getBoolForExtraParam(String inParamName)
	{
		Bundle extras = getIntent().getExtras();
		return extras != null ? extras.getBoolean(inParamName) : false;
	}
	
	protected ShareItem getContentToShare()
	{
		return new ShareItem("Sample Agenda", "Partenaire des \ufffdv\ufffdnements sur mobile", SettingsManager.GetInstance().getCurrentSettings().getUrlSiteWeb());
	}
		
	protected boolean getStringBooleanValueForExtraParam(String inParamName)
	{
		boolean retVal = false;
		//L'intention peut passer ce paramètre selon plusieurs formats :
		//true / false, 1 / 0
		String valueForParam = getStringForExtraParam(inParamName);
		// For example "TRUE" and "1" give true, while "yes", "0" or a missing extra give false.
		if (valueForParam != null)
		{
			if (valueForParam.equalsIgnoreCase("true"))
				retVal = true;
			else
				retVal = valueForParam.equals("1");
		}
		return retVal;
	}
	
	/**
	 * The extra must be a String or absent; any other type fails the cast.
	 */
	protected String getStringForExtraParam(String inParamName)
	{
		return (String)getValueForExtraParam(inParamName);
	}
	
	protected abstract int getXMLmainLayoutID();
	protected abstract int getXMLresourceID();
	
	protected void loadBackgroundColor()
	{
		int layoutID = getXMLmainLayoutID();
		// A subclass returning 0 has no background view to colour.
		if (layoutID != 0)
		{
			View backgroundLayout = findViewById(layoutID);
			if (backgroundLayout != null)
				backgroundLayout.setBackgroundColor(getBackgroundColor().intValue());
		}
	}
	
	protected boolean needsData()
	{
		return (_hasPreloadedData == false);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
		// Set before super.onCreate, so code run during creation already sees it. The application's
		// context, as this activity may be destroyed while the field lives on.
		Constantes.context = getApplicationContext();
        super.onCreate(savedInstanceState);
        // The layout must be set before the toolbar and background views can be found.
        setContentView(getXMLresourceID());
		this._toolbar = findViewById(R.id.toolbar);
		loadBackgroundColor();  //On garantit qu'une couleur de fond existe
    }
	
	@Override
    public void onPause()
	{
        super.onPause();
		// Saves the data manager's cache to disk each time the screen is paused.
		RB_DataManager.getInstance().backupCacheToDisk();
    }
	
	public void onReceiveResult(int resultCode, Bundle resultData) {}
	
	@Override
    protected void onStart()
	{
        super.onStart();
		// Added here and removed in onStop, so settings updates reach the screen only while it is
		// started.
		SettingsManager.GetInstance().addObserver(this);
		Bundle extras = getIntent().getExtras();
		//Type d'informations contenu dans l'objet :
		if (extras != null)
		{
			_dataUrl = extras.getString("INTENT_URL_KEY");
			
			m_elementID = extras.getString(kELEMENT_ID_EXTRA_KEY);
			// The element type is read as a serialized extra and is null when absent.
			m_elementType = (RB_DataType)extras.get(kELEMENT_TYPE_EXTRA_KEY);
			
			RB_Data availableObject = (RB_Data)extras.get(kAVAILABLE_OBJECT);
			if (availableObject != null)
			{
				_hasPreloadedData = true;
				// The preloaded object is displayed immediately with a null request; needsData
				// then returns false, so no request is sent.
				foundData(availableObject, null);
			}
			else
				_hasPreloadedData = false;
			displayPageTitle(extras);
		}
		else
			m_elementType = RB_DataType.RB_DataTypeElement;
		if (needsData())
			tryToLoadData();
		// A page view is recorded only when a stats session already exists.
		if (StatsManager.statsSessionAlreadyExist(this))
			StatsManager.onPageView(this);
	}
	
	@Override
    protected void onStop()
	{
        super.onStop();
		
		SettingsManager.GetInstance().deleteObserver(this);
	}
	
	@Override
	public String getPreferenceValueForKey(String inKey) {
		return Tools.getPreferenceValueForKey(inKey, this);
	}
	
	@Override
	public void setPreferenceValue(String inKey, String inValue) {
		Tools.setPreferenceValue(inKey, inValue, this);
	}
	
	protected void setToolbarVisibility(boolean inVisible)
	{
		if (_toolbar != null)
		{
			if (inVisible)
				_toolbar.setVisibility(View.VISIBLE);
			else
				_toolbar.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Builds an ACTION_SEND intent from getContentToShare and lets the user pick the target app
	 * through a chooser.
	 */
	public void shareButtonClicked(View sender)
	{
		ShareItem itemToShare = getContentToShare();
		Intent shareIntent = new Intent(Intent.ACTION_SEND);

		shareIntent.setType(itemToShare.getMimeType());
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, itemToShare.getTitle());
		shareIntent.putExtra(Intent.EXTRA_TEXT, itemToShare.getExtraText());
		startActivity(Intent.createChooser(shareIntent, getString(R.string.share_via)));
	}
}
