/*
 * Shows a set of geolocated items as markers on an embedded Google map, with a bubble that
 * describes the selected item and buttons for its details or for driving directions in the
 * external Maps app. Items are queued in m_PointsToDisplay by addGeoData; entries whose
 * coordinates are close to an existing entry are merged into an RB_GeolocDataGroup so that only
 * one marker is drawn per spot. onResume schedules displayAllGeoData, which recomputes the
 * bounding box of all queued points (plus the user position), animates the camera to it and, after
 * a delay, redraws every marker. m_PointsDisplayed maps each drawn Marker back to its data so the
 * click listeners installed in getMap can find what was touched. Every MapView call is guarded by
 * _mapIsLoaded, which is only true when Play services were available in onCreate.
 */
package com.garredor.rainbow.idj.gui.customActivities.map;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garredor.rainbow.idj.R;
import com.garredor.rainbow.idj.Tools;
import com.garredor.rainbow.idj.gui.AbstractRemoteActivity;
import com.garredor.rainbow.idj.gui.customViews.RB_Button;
import com.garredor.rainbow.idj.model.StatsManager.StatsManager;
import com.garredor.rainbow.idj.model.datatypes.RB_GeolocData;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.GoogleMap.OnMyLocationChangeListener;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public abstract class RB_MapActivity extends AbstractRemoteActivity {
	/**
	 * Delay in milliseconds, passed to Handler.postDelayed, before markers are drawn after each
	 * resume.
	 */
	private final int INITIAL_DELAY = 1500;
	private MapView _mapView;
	private GoogleMap _map;
	/**
	 * Last known user position; when set, updateOpositePoints counts it as an extra point, so the
	 * camera bounds include it.
	 */
	public LatLng _userLatLng;

	//MARKERS
	private ArrayList<RB_GeolocData> m_PointsToDisplay = new ArrayList<RB_GeolocData>();
	/**
	 * Reverse lookup from each drawn marker to its data, used by the click listeners; filled only
	 * by displayThisPoint.
	 */
	private HashMap<Marker,RB_GeolocData> m_PointsDisplayed = new HashMap<Marker,RB_GeolocData>();

	private View m_bubble;
	private RB_GeolocData m_SelectedGeodata;
	
	/**
	 * Stays false until the first delayed redraw has run; before that, addGeoData only queues
	 * items and draws nothing.
	 */
	private boolean firstDisplayIsDone = false;
	
	//MAP REGION
	private LatLng _LocNorthEast;
	/**
	 * Cached bounding box corners, recomputed by every updateZoomAndRegion call.
	 */
	private LatLng _LocSouthWest;
	
	/**
	 * When false, the MapView lifecycle forwarding and marker drawing below are all skipped.
	 */
	private boolean _mapIsLoaded = false;
	
	@Override
	protected int getXMLresourceID() {
		return R.layout.access_layout_release;
	}
	
	@Override
	protected int getXMLmainLayoutID() {
		return 0;
	}

	/**
	 * Overridable hook reached from the bubble's disclosure button and from a tap on a marker's
	 * info window.
	 */
	protected void showdetailsForData(RB_GeolocData geodata) {
		Tools.displayDetailActivityForGeodata(geodata, this);
	}
	/**
	 * Should be implemented to deactivate the default detail behavior for some geodata
	 * @return true if the map should launch the detail activity when the user click on the corresponding pin
	 */
	protected boolean hasDetailForData(RB_GeolocData geodata) {
		return geodata.shouldDisplayDetailButton();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// When Play services are missing or outdated, the map is never initialized and the
		// library's own error dialog explains why to the user.
		GoogleApiAvailability gapi = GoogleApiAvailability.getInstance();
		int returnVal = gapi.isGooglePlayServicesAvailable(this);
		
		if (returnVal == ConnectionResult.SUCCESS) {
			
			MapsInitializer.initialize(getApplicationContext());
			_mapView = (MapView)findViewById(R.id.access_mapView);
			// MapView requires the activity to forward its lifecycle calls; this and the overrides
			// below do that, each only when the map was initialized.
			_mapView.onCreate(savedInstanceState);
			
			_mapIsLoaded = true;
		} else {
			_mapView = (MapView) findViewById(R.id.access_mapView);
			_mapIsLoaded = false;
			
			Dialog fail = gapi.getErrorDialog(this, returnVal, 0);
			fail.show();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (_mapIsLoaded) {
			_mapView.onResume();
			
			GoogleMap map = getMap();
			if (map != null) {
				// Top padding of 30 dp keeps map controls and camera fitting clear of whatever
				// overlays the top of the layout.
				map.setPadding(0, Tools.getPixelsFromDip(30, this), 0, 0);
			}
			
			// Runs on every resume, so markers are redrawn after returning from another screen;
			// the redraw removes the old markers first.
			displayAllGeoData(INITIAL_DELAY);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		StatsManager.onPageView(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		if (_mapIsLoaded)
			_mapView.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (_mapIsLoaded)
			_mapView.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (_mapIsLoaded)
			_mapView.onSaveInstanceState(outState);
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		
		if (_mapIsLoaded)
			_mapView.onLowMemory();
	}
	
	/**
	 * Finds the bubble view lazily on first use and tints the background of its GPS button red
	 * once; the cast requires that background to be a GradientDrawable.
	 */
	private View getBubble() {
		if (m_bubble == null) {
			m_bubble = findViewById(R.id.map_bubble_area);
			
			final GradientDrawable gradient = (GradientDrawable) findViewById(R.id.map_bubble_gps).getBackground();
			gradient.setColor(Color.RED);
		}
		
		return m_bubble;
	}
	
	/**
	 * Toggles between hybrid and normal maps; the button then names the mode a press would switch
	 * to, e.g. after switching to normal it offers the satellite view.
	 */
	public void switchMapType(View view) {
		GoogleMap map = getMap();
		if (map != null) {
			int mapType = GoogleMap.MAP_TYPE_HYBRID;
			if (map.getMapType() == GoogleMap.MAP_TYPE_HYBRID)
				mapType = GoogleMap.MAP_TYPE_NORMAL;
			
			map.setMapType(mapType);
			
			String buttonTitle = (mapType == GoogleMap.MAP_TYPE_NORMAL? getString(R.string.map_button_satelliteview) : getString(R.string.map_button_normalview));
			
			RB_Button mapTypeButton = (RB_Button) findViewById(R.id.map_type_switch);
			mapTypeButton.setText(buttonTitle);
		}
	}
	
	public void disclosureButtonPressed(View view) {
		if (m_SelectedGeodata != null) {
			showdetailsForData(m_SelectedGeodata);
		}
	}
	
	/**
	 * Directions target the selected item's coordinates; nothing happens until a marker or lone
	 * item has been selected.
	 */
	public void gpsButtonPressed(View view) {
		if (m_SelectedGeodata != null) {
			//ouverture de google maps
			final double latitude = m_SelectedGeodata.getGeoPoint().latitude;
			final double longitude = m_SelectedGeodata.getGeoPoint().longitude;
			
			launchExternalMapForCoordinates(latitude, longitude);
		}
	}
	
	protected void launchExternalMapForCoordinates(double latitude,double longitude) {
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
			    Uri.parse("http://maps.google.com/maps?daddr="+latitude+","+longitude));
		intent.setClassName("com.google.android.apps.maps","com.google.android.maps.MapsActivity");
		startActivity(intent);
	}
	
	/**
	 * The GoogleMap is fetched lazily and cached; listeners and settings are installed only on the
	 * call that first obtains a non-null map, and a null result is retried on the next call.
	 */
	protected GoogleMap getMap() {
		if (_map == null) {
			int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
			if (resultCode == ConnectionResult.SUCCESS) {
				_map = _mapView.getMap();
                
				if (_map != null && _mapIsLoaded) {
					MapsInitializer.initialize(this);
					
					_map.setOnMarkerClickListener(new OnMarkerClickListener() {
						public boolean onMarkerClick(Marker marker) {
							RB_GeolocData geodata = m_PointsDisplayed.get(marker);
							if (geodata != null) {
								touchedGeolocData(geodata);
							}
							
							// Returning false keeps the map's default marker behavior, so the info
							// window still opens besides the bubble being filled.
							return false;
						}
					});
					
					_map.setOnInfoWindowClickListener(new OnInfoWindowClickListener() {
						
						public void onInfoWindowClick(Marker marker) {
							// Markers that are no longer in m_PointsDisplayed, for example after
							// removeAllGeodata(false), resolve to null and are ignored.
							RB_GeolocData geodata = m_PointsDisplayed.get(marker);
							if (geodata != null) {
								if (hasDetailForData(geodata)) {
									showdetailsForData(geodata);
								}
							}
						}
					});
					
					UiSettings settings = _map.getUiSettings();
					if (settings != null) {
						settings.setMyLocationButtonEnabled(false);
					}
				}
			}
		}
		
		return _map;
	}
	
	/**
	 * Queues every item without drawing, then does a single immediate redraw and recentering
	 * instead of one per item.
	 */
	public void addGeoDataList(ArrayList<RB_GeolocData> list) {
		Iterator<RB_GeolocData> iterator = list.iterator();
		while (iterator.hasNext()) {
			RB_GeolocData data = iterator.next();
			this.addGeoData(data, true);
		}
		
		this.displayAllGeoData(0);
	}


	/**
	 * Items without valid coordinates are dropped. If an entry already sits close to this one, the
	 * item is grouped, and data becomes what grouping returns, or null when nothing was added.
	 * Items added after the first redraw are drawn at once unless skipDisplay is set.
	 */
	public void addGeoData(RB_GeolocData geodata,boolean skipDisplay) {
		if (!geodata.hasValidCoordinates()) {
			return;
		}
		
		RB_GeolocData data = geodata;
		
		final RB_GeolocData alreadyHereData = this.findAnnotationAtCoordinates(geodata.getGeoPoint());
		
		if (alreadyHereData != null) {
			data = addGroupedGeolocData(geodata);
		}
		else {
			m_PointsToDisplay.add(geodata);
		}
		
		if (firstDisplayIsDone && data != null && !skipDisplay) {
			this.displayThisPoint(data,true);
		}
	}
	
	/**
	 * If a group is already close to this position, the item joins it and the item itself is
	 * returned. Otherwise the close single entry is removed from the queue and replaced by a new
	 * group holding both, and that group is returned. Adding an item equal to the one already
	 * there adds nothing and returns null.
	 */
	private RB_GeolocData addGroupedGeolocData(RB_GeolocData geodata) {
		RB_GeolocData data = null;
		
		final LatLng geodataPosition = geodata.getGeoPoint();
		
		RB_GeolocDataGroup group = this.findGroupAtCoordinates(geodataPosition);
		if (group != null) {
			group.add(geodata);
			data = geodata;
		}
		else {
			RB_GeolocData alreadyHereData = this.findAnnotationAtCoordinates(geodataPosition);
			if (alreadyHereData != null && !alreadyHereData.equals(geodata)) {
				m_PointsToDisplay.remove(alreadyHereData);
				
				RB_GeolocDataGroup newGroup = new RB_GeolocDataGroup();
				newGroup.add(alreadyHereData);
				newGroup.add(geodata);
				
				m_PointsToDisplay.add(newGroup);
				
				data = newGroup;
			}
		}
		
		return data;
	}
	
	/**
	 * Both collections are emptied; with removeFromMap false the old markers stay visible but are
	 * no longer linked to any data.
	 */
	public void removeAllGeodata(boolean removeFromMap) {
		m_PointsToDisplay.clear();
		m_PointsDisplayed.clear();
		
		if (removeFromMap) {
			GoogleMap map = getMap();
			map.clear();
		}
	}
	
	/**
	 * Linear scan returning the first group whose position Tools.areCoordinatesClose accepts.
	 */
	private RB_GeolocDataGroup findGroupAtCoordinates(LatLng coordinates) {
		Iterator<RB_GeolocData> iterator = m_PointsToDisplay.iterator();
		while (iterator.hasNext()) {
			RB_GeolocData data = iterator.next();
			if (data.getType() == RB_GeolocDataType.RB_GeolocDataTypeGroup && Tools.areCoordinatesClose(coordinates, data.getGeoPoint())) {
				return (RB_GeolocDataGroup)data;
			}
		}
		
		return null;
	}
	
	/**
	 * Same scan as above but for any entry, single or group, returning the first close one.
	 */
	private RB_GeolocData findAnnotationAtCoordinates(LatLng coordinates) {
		Iterator<RB_GeolocData> iterator = m_PointsToDisplay.iterator();
		while (iterator.hasNext()) {
			RB_GeolocData data = iterator.next();
			if (Tools.areCoordinatesClose(coordinates, data.getGeoPoint())) {
				return data;
			}
		}
		
		return null;
	}
	
	private LatLng getMostNorthEastPoint() {
		if (_LocNorthEast == null)
			updateOpositePoints();
		
		return _LocNorthEast;
	}
	
	private LatLng getMostSouthWestPoint() {
		if (_LocSouthWest == null)
			updateOpositePoints();
		
		return _LocSouthWest;
	}
	
	/**
	 * Computes the min and max latitude and longitude over all queued entries, plus the user
	 * position if known. The user position is treated as a virtual last index: with 2 entries and
	 * a user position, nbPoints is 3 and i equals 2, which is the list size, so the user position
	 * is used. Each call also reports the user position to StatsManager.
	 */
	private void updateOpositePoints() {
		int nbPoints = m_PointsToDisplay.size();
		//ajout de l'éventuelle derniere position de l'user
		if (_userLatLng != null) {
            //stats
            StatsManager.sendLocation(_userLatLng.longitude,_userLatLng.latitude,this);
			nbPoints += 1;
        }
		
		// With no entries and no user position the cached corners keep their previous values.
		if (nbPoints == 0)
			return;

		// with no geodata, the user position is the only point
		LatLng firstLoc = m_PointsToDisplay.isEmpty() ? _userLatLng : (m_PointsToDisplay.get(0)).getGeoPoint();
		double locNSMin = firstLoc.latitude;
		double locNSMax = firstLoc.latitude;
		double locEWMax = firstLoc.longitude;
		double locEWMin = firstLoc.longitude;
		
		for (int i = 1 ; i < nbPoints ; i++) {
			LatLng currentPoint;
			if (i == m_PointsToDisplay.size()) {
				currentPoint = _userLatLng;
			}
			else {
				RB_GeolocData currentMarker = m_PointsToDisplay.get(i);
				currentPoint = currentMarker.getGeoPoint();
			}
			
			//NORD-SUD
			if (currentPoint.latitude < locNSMin) {
				locNSMin = currentPoint.latitude;
			}
			else if (currentPoint.latitude > locNSMax) {
				locNSMax = currentPoint.latitude;
			}
			
			//EST-OUEST
			if (currentPoint.longitude < locEWMin) {
				locEWMin = currentPoint.longitude;
			}
			else if (currentPoint.longitude > locEWMax) {
				locEWMax = currentPoint.longitude;
			}
		}
		
		_LocSouthWest = new LatLng(locNSMin, locEWMin);
		_LocNorthEast = new LatLng(locNSMax, locEWMax);
	}
	
	private void centerMapLocationToPointsCenter() {
		final GoogleMap map = this.getMap();
		
		if (map != null) {
			final LatLng mostSouthWestPoint = this.getMostSouthWestPoint();
			final LatLng mostNorthEastPoint = this.getMostNorthEastPoint();
			
			if (mostSouthWestPoint != null && mostNorthEastPoint != null) {
				final double paddingPercentage = 0.1;
				
				// Each span is floored at 0.1 degrees so a single point still gets a visible area,
				// then padded by 10 percent on each side: a lone point at latitude 48.85 has span
				// 0, raised to 0.1, giving bounds 48.84 to 48.86.
				double diffLat = (mostNorthEastPoint.latitude - mostSouthWestPoint.latitude);
				diffLat = Math.max(paddingPercentage, Math.abs(diffLat));
				
				double diffLon = (mostNorthEastPoint.longitude - mostSouthWestPoint.longitude);
				diffLon = Math.max(paddingPercentage, Math.abs(diffLon));

				double latSouthWest = mostSouthWestPoint.latitude - (diffLat * paddingPercentage);
				double lonSouthWest = mostSouthWestPoint.longitude - (diffLon * paddingPercentage);
				double latNorthEast = mostNorthEastPoint.latitude + (diffLat * paddingPercentage);
				double lonNorthEast = mostNorthEastPoint.longitude + (diffLon * paddingPercentage);
				
				// The 5 is padding in pixels around the bounds.
				final CameraUpdate update = CameraUpdateFactory.newLatLngBounds(new LatLngBounds(new LatLng(latSouthWest, lonSouthWest), new LatLng(latNorthEast, lonNorthEast)), 5);
				
				try{
				    map.animateCamera(update);
				}
				catch (IllegalStateException exception) {
				    // map not ready yet: animate on the next camera change
				    map.setOnCameraChangeListener(new OnCameraChangeListener() {
						public void onCameraChange(CameraPosition position) {
							GoogleMap map = getMap();
							map.animateCamera(update);
							// The listener removes itself after the first retry, so the fitting
							// animation runs only once.
							map.setOnCameraChangeListener(null);
						}
					});
				}
			}
		}
	}
	
	/**
	 * Markers are drawn only after the delay. firstDisplayIsDone turns true there, so points added
	 * by addGeoData before then are only queued, and this run draws them. The markers of an earlier
	 * run are removed first, so each point keeps a single marker.
	 */
	private void displayAllGeoData(int timing) {
		// Camera fitting and bubble state happen immediately; only the marker drawing waits for
		// the delay.
		updateZoomAndRegion();
		
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				// Old markers are removed before redrawing so repeated resumes do not stack
				// duplicates.
				for (Marker drawnPin : m_PointsDisplayed.keySet()) {
					drawnPin.remove();
				}
				m_PointsDisplayed.clear();
				
				final Iterator<RB_GeolocData> iterator = m_PointsToDisplay.iterator();
				while (iterator.hasNext()) {
					final RB_GeolocData geodata = iterator.next();
					displayThisPoint(geodata,false);
				}
				
				firstDisplayIsDone = true;
			}
		}, timing);
	}
	
	/**
	 * Draws one marker, green for occurrences in progress and red for every other type, including
	 * groups, and registers it in m_PointsDisplayed. The snippet is set only for a non-empty
	 * subtitle. should_update_Region refits the camera after a live addition.
	 */
	public void displayThisPoint(RB_GeolocData data,boolean should_update_Region) {
		if (_mapIsLoaded) {
			BitmapDescriptor marker = null;
			
			switch (data.getType()) {
			case RB_GeolocDataTypeOccurenceInProgress:
				marker = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN);
				break;

			default:
				marker = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED);
				break;
			}

			final MarkerOptions markerOptions = new MarkerOptions()
				.position(data.getGeoPoint())
				.title(data.getTitle())
				.icon(marker);
			
			final String subtitle = data.getSubtitle();
			if (subtitle != null && subtitle.length() > 0) {
				markerOptions.snippet(subtitle);
			}
			
			final Marker realPin = this.getMap().addMarker(markerOptions);
			m_PointsDisplayed.put(realPin, data);
			
			if (should_update_Region) {
				this.updateZoomAndRegion();
			}
		}
	}
	
	/**
	 * Turns on the my-location layer and moves the camera to the first location fix while keeping
	 * the current zoom; the listener clears itself, so later fixes do not move the camera again.
	 */
	public void showUserLocation(View v) {
		final GoogleMap map = getMap();

		if (map != null) {
			map.setMyLocationEnabled(true);
			map.setOnMyLocationChangeListener(new OnMyLocationChangeListener() {
				public void onMyLocationChange(Location location) {
					if (location != null) {
						//animation qui conserve le zoom existant
						final GoogleMap map = getMap();
						map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(),location.getLongitude()), map.getCameraPosition().zoom));
						map.setOnMyLocationChangeListener(null);
					}
				}
			});
		}
	}
	
	private void hideBubble() {
		View bubble = getBubble();
		bubble.setVisibility(View.GONE);
	}
	
	private void selectLonelyGeodata(RB_GeolocData data) {
		touchedGeolocData(data);
	}
	
	/**
	 * With exactly one entry, which may be a group, that entry is selected and the bubble shown;
	 * with zero or several, the bubble is hidden.
	 */
	private void updateZoomAndRegion() {
		this.updateOpositePoints();
		this.centerMapLocationToPointsCenter();
		
		if (m_PointsToDisplay.size() == 1) {
			final RB_GeolocData geodata = m_PointsToDisplay.get(0);
			this.selectLonelyGeodata(geodata);
		}
		else {
			this.hideBubble();
		}
	}
	
	/**
	 * Remembers the item for the bubble buttons and fills the bubble with its texts.
	 */
	public void touchedGeolocData(RB_GeolocData geodata) {
		m_SelectedGeodata = geodata;

		final View bubble = getBubble();
		bubble.setVisibility(View.VISIBLE);

		//title
		final TextView title = (TextView) bubble.findViewById(R.id.map_bubble_title);
		title.setText(geodata.getTitle());

		//subtitle
		final TextView subtitle = (TextView) bubble.findViewById(R.id.map_bubble_subtitle);
		// Both getExtraMessage and getSubtitle are dereferenced here, so neither may return null;
		// if either is non-empty they are joined with a space.
		if (geodata.getExtraMessage().length() > 0 || geodata.getSubtitle().length() > 0) {
			subtitle.setText(geodata.getExtraMessage() + " " + geodata.getSubtitle());
			subtitle.setVisibility(View.VISIBLE);
		}
		else {
			subtitle.setVisibility(View.GONE);
		}

		//detail button
		final Button goToDetailButton = (Button) bubble.findViewById(R.id.map_bubble_button);
		// The detail button follows hasDetailForData, the same rule the info window click uses.
		if (this.hasDetailForData(geodata)) {
			goToDetailButton.setVisibility(View.VISIBLE);
		}
		else {
			goToDetailButton.setVisibility(View.GONE);
		}
	}
}
