/*
 * Base list screen that serves as its own ListAdapter for the ListView or GridView in its layout,
 * fed with RB_IList data by displayLoadedData. The first data sets the adapter on the view; later
 * data or filtering notifies the observers the view registered through the DataSetObservable. The
 * cell layout comes from an RB_ListElement's style name, and each change of style adds a view type
 * so rows of an older style are not reused. The class also drives a search bar that filters the
 * list, a map button shown only for lists with several geolocalizable elements, and the saving and
 * restoring of the selected row. Subclasses build rows in getView and handle taps in
 * onItemClicked.
 */
package com.garredor.rainbow.idj.gui;

import android.animation.LayoutTransition;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garredor.rainbow.api.settings_management.AppSettings;
import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.idj.R;
import com.garredor.rainbow.idj.gui.customActivities.map.RB_ListMapActivity;
import com.garredor.rainbow.idj.model.ElementBased.RB_ListElement;
import com.garredor.rainbow.idj.model.datatypes.RB_Data;
import com.garredor.rainbow.idj.model.datatypes.RB_IList;
import com.garredor.rainbow.idj.model.retriever.RB_DataRequest;

import java.io.Serializable;

public abstract class AbstractRemoteListActivity extends AbstractRemoteActivity implements ListAdapter
{
    protected LayoutInflater _inflater;
    /**
     * Bundle key under which the selected row survives recreation of the screen.
     */
    private final String kSELECTED_ROW_KEY = "selectedRow";
    protected RB_IList m_ListData;
    /**
     * Holds the observers the list view registers; notifyChanged makes the view ask the adapter
     * again for its count and rows.
     */
    private final DataSetObservable	mDataSetObservable = new DataSetObservable();
	protected boolean m_searchBarIsVisible = false;
	/**
	 * -1 means no row selected yet.
	 */
	private int m_SelectedRow = -1;
    protected AbsListView _listView;
	private int _cellLayout = 0; //Le style de cellule actuellement applique.
	/**
	 * Number of view types reported to the list; it starts at 1 and grows by one for each change
	 * of cell style.
	 */
	private int _displayedStylesCount = 1;
	
	
	/**
	 * Applies the m_searchBarIsVisible flag to the view; callers set the flag first.
	 */
	private void applySearchBarSize() {
		LinearLayout searchBar = findViewById(R.id.searchBar);
		if (m_searchBarIsVisible) {
			searchBar.setVisibility(View.VISIBLE);
		} else {
			searchBar.setVisibility(View.GONE);
		}
	}
     
     private void checkForMultipleGeolocElements()
     {
    	 // The map button is shown only when the list reports several geolocalizable elements.
    	 setMapButtonVisibility(m_ListData.hasMultipleGeolocalizableElements());
     }
	
	/**
	 * Animated changes use a 400 ms CHANGING transition and others a zero duration; an existing
	 * transition on the layout is reused rather than replaced.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void enableSearchBarAnimationOnJellyBean(boolean animated)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			LinearLayout searchLayout = findViewById(R.id.searchBar);
			if (searchLayout != null)
			{
				LayoutTransition transition = searchLayout.getLayoutTransition();
				if (transition == null)
					transition = new LayoutTransition();
				if (animated)
				{
					transition.setDuration(400);
					transition.enableTransitionType(LayoutTransition.CHANGING);
				}
				else
				{
					transition.setDuration(0);
					transition.enableTransitionType(LayoutTransition.CHANGING);
				}
				searchLayout.setLayoutTransition(transition);
			}
		}
	}
	
	private void hideSearchIcon() {
		LinearLayout searchLayout = findViewById(R.id.searchBar);;
		if (searchLayout != null) {
			searchLayout.setVisibility(View.GONE);
		}
	}
     
     private void setMapButtonVisibility(boolean mapVisible)
     {
    	 Button mMapButton = (Button)findViewById(R.id.list_map_button);
    	 if (mMapButton != null)
    		 mMapButton.setVisibility(mapVisible ? View.VISIBLE : View.GONE);
     }
	 
	/* Implement SettingsManager.AppSettingsObserver */
    @Override
    public void appSettingsUpdated(SettingsManager manager, AppSettings updatedObject)
    {
		// Only a ListView gets dividers: a 2-pixel horizontal gradient from transparent through
		// the elements colour back to transparent, when a subclass enables shouldDisplayDivider.
		// Otherwise the divider is removed.
		super.appSettingsUpdated(manager, updatedObject);	
		if (_listView instanceof ListView)
		{
			ListView listV = (ListView)_listView;
			if (shouldDisplayDivider()) {
				int[] colors = new int[] { Color.TRANSPARENT, SettingsManager.GetInstance().getCurrentSettings().getElementsColor(), Color.TRANSPARENT };
				listV.setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors));
				listV.setDividerHeight(2);
				listV.setVerticalFadingEdgeEnabled(true); 
			} else
				listV.setDivider(null);
		}
    }
	
	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}
	
	/**
	 * Colours the search bar and filters the list again after every change to its text.
	 */
	public void createSearchIcon() {
		LinearLayout searchLayout = findViewById(R.id.searchBar);
		if (searchLayout != null) {
			searchLayout.setBackgroundColor(SettingsManager.GetInstance().getCurrentSettings().getElementsColor());
			EditText searchTextField = findViewById(R.id.searchBar_text);
			searchTextField.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s)
				{
					String searchedText = s.toString();
					filterListWithText(searchedText);
				}
			});
		}
	}
	
	@Override
	protected void displayLoadedData(RB_Data data, RB_DataRequest request)
	{
		// The data must implement RB_IList, or the cast fails.
		m_ListData = (RB_IList)data;
		if (data instanceof RB_ListElement)
		{
			String cellStyleName = ((RB_ListElement)data).getCellStyleName();
			// Resolves the style name to a layout resource; an unknown name gives 0, which makes
			// getCellLayout fall back to the default cell.
			int res = this.getResources().getIdentifier(cellStyleName, "layout", getPackageName());
			// The first data only records its style. For example, style A and then style B raises
			// the count to 2, and getItemViewType then returns 1.
			if (_cellLayout != 0 && _cellLayout != res)
			{
				_displayedStylesCount++;
				// The list reads the view type count only when it is given its adapter, so it is
				// given it again; rows of the previous style are then no longer reused.
				_listView.setAdapter(this);
			}
			_cellLayout = res;
		}
		//Il faut choisir si l'on commence ou si l'on modifie le contenu affiché :
		View mainListLayout = findViewById(getListViewId());
		// The first data attaches this adapter to the view; later data only notifies the observers
		// so the view refreshes in place.
		if (((AbsListView)mainListLayout).getAdapter() == null)
		{
			if (mainListLayout instanceof ListView)
				((ListView)mainListLayout).setAdapter(this);
			else if (mainListLayout instanceof GridView)
				((GridView)mainListLayout).setAdapter(this);
		}
		else
			mDataSetObservable.notifyChanged();
		
		
		checkForMultipleGeolocElements();
	}
     
    public void displaySearchBar(View sender)
    {
		setSearchHidden(false, true);
		//To begin edition :
		EditText searchTextView = findViewById(R.id.searchBar_text);
		// A synthetic tap (down then up) at the field's origin focuses it so typing can start at
		// once; the toolbar is hidden while searching.
		searchTextView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0f, 0f, 0));
		searchTextView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0f, 0f, 0));
		((AbsListView)findViewById(getListViewId())).scrollTo(0, 0);
		showToolsBar(false);
    }
	

    public void filterListWithText(String inText)
    {
		// Does nothing before data has arrived; otherwise filters the list, scrolls back to the
		// top and refreshes the rows.
		if (m_ListData != null)
		{
			m_ListData.filterChildrenListWithText(inText);
			((AbsListView)findViewById(getListViewId())).scrollTo(0, 0);
			mDataSetObservable.notifyChanged();
		}
    }
    
    /**
     * Falls back to the default cell when no style has been resolved.
     */
    protected int getCellLayout() {
		if (_cellLayout == 0) {
			return getDefaultCellLayout();
		}
		return _cellLayout;
	}
     
    @Override
	public int getCount() {
		if (m_ListData != null) {
			return m_ListData.getCount();
		} else {
			return 0;
		}
	}
	
	protected int getDefaultCellLayout() {
		return R.layout.standardcell_0;
	}
	
	@Override
	public Object getItem(int position) {
		// Rows cannot be fetched through the adapter; row content comes from m_ListData.
		return null;
	}
	
	@Override
	public long getItemId(int position) {
		// The position serves as the ID, which is what hasStableIds declares stable.
		return position;
	}
	
	/**
	 * Every row has the current cell style, whose type is the last of getViewTypeCount.
	 */
	@Override
	public int getItemViewType(int position) {
		return _displayedStylesCount - 1;
	}
	
	protected int getListViewId() {
		return R.id.list_main_layout;
	}
	
	/**
	 * Cette fonction permet de réutiliser la mémoire correspondant aux vues servant d'aspect aux cellules de la table.
	 * Implémentez votre propre code dans la classe fille pour pouvoir envoyer les données correspondantes aux colonnes de la table dans la vue passée par le paramètre associé.
	 * @param position : La position de la ligne dans la table.
	 * @param convertView : Une vue servant au template des lignes de la table.
	 * @param parent : La vue parent
	 * @return
	 */
	@Override
	public abstract View getView(int position, View convertView, ViewGroup parent);
	
	@Override
	public int getViewTypeCount() {
		return _displayedStylesCount; //Ensemble des styles de liste affichés
	}
	
	@Override
	protected int getXMLmainLayoutID()
	{
		return R.id.list_main_layout;
	}
	
	@Override
	protected int getXMLresourceID()
	{
		return R.layout.list_activity_layout;
	}
	
	@Override
	public boolean hasStableIds() {
		return true;
	}
	
	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}
	
	@Override
	public boolean isEnabled(int position) {
		return true;
	}
	
	/**
	 * Left empty, so list screens get no background colour from the base onCreate.
	 */
	@Override
	protected void loadBackgroundColor()
	{
		
	}
	
	public void mapButtonPressed(View sender)
	{
		Intent intent = new Intent(this, RB_ListMapActivity.class);
		// The whole list goes to the map screen as its preloaded object, so that screen displays
		// it without a request; m_ListData must be Serializable.
		intent.putExtra(kAVAILABLE_OBJECT, (Serializable)m_ListData);
		startActivity(intent);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base onCreate sets the layout, so the list view can be found afterwards.
        super.onCreate(savedInstanceState);
		
		_inflater = LayoutInflater.from(this);
		_listView = (AbsListView)findViewById(getListViewId());
        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The tapped row is remembered so onSaveInstanceState can store it.
				m_SelectedRow = position;
				onItemClicked(parent, view, position, id);
			}
		});
		if (m_SelectedRow >= 0 && m_SelectedRow < this.getCount())
			_listView.setSelection(m_SelectedRow);
		if (supportSearchFeature()) {
			createSearchIcon();
		} else {
			hideSearchIcon();
		}
    }
	
	/**
	 * Cette fonction est appelée par le listener des cellules lorsqu'une cellule est sélectionnée par l'utilisateur.
	 * Implémentez la fonction dans la classe fille pour récupérer cet événement.
	 * @param parent
	 * @param view
	 * @param position
	 * @param id
	 */
	protected abstract void onItemClicked(AdapterView<?> parent, View view, int position, long id);
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		 super.onRestoreInstanceState(savedInstanceState);
		 // Runs after onStart, so the restored row is selected here, among the rows onStart displayed.
		 if (savedInstanceState != null)
			 m_SelectedRow = savedInstanceState.getInt(kSELECTED_ROW_KEY);
		 // Selects the row only if it still exists; for example row 5 is skipped when the list has
		 // 3 rows.
		 if (m_SelectedRow >= 0 && m_SelectedRow < this.getCount())
			 _listView.setSelection(m_SelectedRow);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
	  super.onSaveInstanceState(outState);
	  outState.putInt(kSELECTED_ROW_KEY, m_SelectedRow);
	}
	
	@Override
    public void onStart()
    {
        super.onStart();
		// Every start hides the search bar without animation and shows the toolbar again.
		this.setSearchHidden(true, false);
		this.showToolsBar(true);
    }
	
	/**
	 * Observable stuff
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		mDataSetObservable.registerObserver(observer);
	}
	
	/**
	 * Only a real change of visibility updates the layout; asking to hide an already hidden bar
	 * does nothing.
	 */
	public void setSearchHidden(boolean hidden, boolean animated) {
		boolean changed = false;
		if (hidden == false && m_searchBarIsVisible == false) {
			changed = true;
			m_searchBarIsVisible = true;
		} else if (hidden == true) {
			if (m_searchBarIsVisible) {
				changed = true;
				m_searchBarIsVisible = false;
			}
		}
		if (changed) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				enableSearchBarAnimationOnJellyBean(animated);
			}
			applySearchBarSize();
		}
		
	}
	
	protected boolean shouldDisplayDivider() {
		return false;
	}
	
	public void showToolsBar(boolean visible) {
		View toolBar = findViewById(R.id.list_toolbar);
		if (toolBar != null) {
			toolBar.setBackgroundColor(SettingsManager.GetInstance().getCurrentSettings().getElementsColor());
			toolBar.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Hides the keyboard, hides the bar with animation, and filters with an empty string so the
	 * full list is shown again before the text is cleared.
	 */
	public void stopSearch(View sender) {
		EditText searchTextView = findViewById(R.id.searchBar_text);
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchTextView.getApplicationWindowToken(), 0);
		this.setSearchHidden(true, true);
		this.filterListWithText("");
		searchTextView.setText("");
		searchTextView.clearFocus();
		this.showToolsBar(true);
	}
	
	/**
	 * Subclasses return false to have the search bar hidden in onCreate.
	 */
	protected boolean supportSearchFeature() {
		return true;
	}
	
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		mDataSetObservable.unregisterObserver(observer);
	}
}
