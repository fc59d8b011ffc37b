/*
 * Loads a KML document for a map screen, parses it off the main thread and draws its placemarks on
 * a Google map as markers, polygons and polylines. displayLoadedData asks the data manager for a
 * KmlMapElement with this activity as observer, and the observer callbacks start a KmlParsingTask
 * whose result walks the feature tree from Document and Folder down to each Placemark geometry.
 * Styles are looked up by id in the placemark's own selectors, then in the document's, and marker
 * icons come from a bitmap cache, a download or a file inside the KMZ. Map taps select a polygon
 * or line, highlighting it and showing its balloon through an invisible marker, and an info window
 * tap opens MapPoiActivity. The three overlay lists are shared by camera fitting, tap testing and
 * the reparse check.
 */
package com.garredor.rainbow.idj.gui.customActivities.map;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garredor.rainbow.api.retriever.DataObjectManager;
import com.garredor.rainbow.api.retriever.DataObjectObserver;
import com.garredor.rainbow.api.tools.StringTools;
import com.garredor.rainbow.api.types.KmlMapElement;
import com.garredor.rainbow.idj.R;
import com.garredor.rainbow.idj.Tools;
import com.garredor.rainbow.idj.gui.dialogs.ErrorDialog;
import com.garredor.rainbow.idj.imageManagement.ImageHandlerDelegate;
import com.garredor.rainbow.idj.model.ElementBased.RB_WebElement;
import com.garredor.rainbow.idj.model.datatypes.RB_Data;
import com.garredor.rainbow.idj.model.retriever.RB_DataManager;
import com.garredor.rainbow.idj.model.retriever.RB_DataRequest;
import com.garredor.rainbow.idj.tools.ColorTools;
import com.ekito.simpleKML.Serializer;
import com.ekito.simpleKML.model.AbstractView;
import com.ekito.simpleKML.model.BalloonStyle;
import com.ekito.simpleKML.model.Boundary;
import com.ekito.simpleKML.model.Coordinate;
import com.ekito.simpleKML.model.Coordinates;
import com.ekito.simpleKML.model.Document;
import com.ekito.simpleKML.model.Feature;
import com.ekito.simpleKML.model.Folder;
import com.ekito.simpleKML.model.Geometry;
import com.ekito.simpleKML.model.Icon;
import com.ekito.simpleKML.model.IconStyle;
import com.ekito.simpleKML.model.Kml;
import com.ekito.simpleKML.model.LineString;
import com.ekito.simpleKML.model.LineStyle;
import com.ekito.simpleKML.model.LinearRing;
import com.ekito.simpleKML.model.LookAt;
import com.ekito.simpleKML.model.Pair;
import com.ekito.simpleKML.model.Placemark;
import com.ekito.simpleKML.model.Point;
import com.ekito.simpleKML.model.PolyStyle;
import com.ekito.simpleKML.model.Polygon;
import com.ekito.simpleKML.model.Style;
import com.ekito.simpleKML.model.StyleMap;
import com.ekito.simpleKML.model.StyleSelector;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Registered in onCreate as the map's click, info window click and info window adapter listener,
 * and passed as observer for the KmlMapElement it creates.
 */
public class MapKmlActivity extends RB_MapActivity implements DataObjectObserver<KmlMapElement>, GoogleMap.OnMapClickListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.InfoWindowAdapter {

    /**
     * Created in displayLoadedData before any parse starts; loadLocalImageForMarker asks it for
     * the file paths of KMZ resources.
     */
    KmlMapElement _kmlElement = null;
    /**
     * Styles of the most recently displayed Document, used when a style id is not found among a
     * placemark's own selectors; a nested Document replaces this list when it is displayed.
     */
    List<StyleSelector> _documentStyleList;

    /**
     * Icon descriptors keyed by the KML icon href or KMZ resource name, so each image is loaded
     * once while the activity lives.
     */
    private LruCache<String, BitmapDescriptor> _memoryCache;
    private ProgressDialog _progressDialog;
    /**
     * Markers, polygons and polylines drawn for the current document; all three are cleared
     * together before a new parse is drawn, and they feed camera fitting, tap hit tests and the
     * reparse check.
     */
    private List<Marker> _markerList = new ArrayList<Marker>();
    private List<PolygonData> _polygonList = new ArrayList<PolygonData>();
    private List<PolylineData> _lineStringList = new ArrayList<PolylineData>();
    /**
     * Bundle key under which the path of _lastFileParsed is saved and restored.
     */
    private final String LAST_PARSED_FILE_KEY = "LAST_PARSED_FILE";
    private File _lastFileParsed = null; // File parsed previously
    /**
     * Invisible marker that carries the info window of the selected polygon or line; at most one
     * exists at a time.
     */
    private Marker _markerForSelectedOverlay = null;
    private KmlOverlayData _selectedOverlay = null;

    /**
     * The window is opened as soon as the marker is added, so the balloon appears at the tap
     * point.
     */
    private void addOverlaySelectedMarker(MarkerOptions markerOption) {
        _markerForSelectedOverlay = getMap().addMarker(markerOption);
        _markerForSelectedOverlay.showInfoWindow();
    }

    /**
     * Tapping the overlay that is already selected does nothing, so its balloon is not rebuilt.
     * Any other overlay first clears the old selection and its marker, then gets a zero-alpha
     * marker at the tap point whose title is the balloon style text or the placemark name and
     * whose snippet is the description; the anchor puts the window's point at the horizontal
     * centre, three quarters down the marker image.
     */
    private void clickedOnOverlay(KmlOverlayData overlayData, LatLng latLng) {
        if (_selectedOverlay != overlayData) {
            deselectCurrentOverlay();

            MarkerOptions markerOption = new MarkerOptions()
                    .alpha(0.0f) // Marker Invisible
                    .infoWindowAnchor(0.5f, 0.75f)
                    .position(latLng)
                    .title(getBalloonTitle(overlayData.style, overlayData.title))
                    .snippet(overlayData.description);

            addOverlaySelectedMarker(markerOption);
            // Highlighting follows the marker creation, and _selectedOverlay is recorded last so
            // deselectCurrentOverlay can undo both.
            overlayData.willBeSelected();
            _selectedOverlay = overlayData;
        }
    }

    /**
     * Restores the normal colors of the selected overlay and removes its balloon marker; with
     * nothing selected it does nothing.
     */
    private void deselectCurrentOverlay() {
        if (_selectedOverlay != null) {
            _selectedOverlay.willBeDeselected();
            _selectedOverlay = null;
        }

        if (_markerForSelectedOverlay != null) {
            _markerForSelectedOverlay.remove();
            _markerForSelectedOverlay = null;
        }
    }

    /**
     * Document styles are stored before features are drawn because placemark style lookups fall
     * back to them. A document with an AbstractView sets the camera from it; otherwise the camera
     * is fitted to every overlay drawn so far.
     */
    private void displayDocument(Document document) {
        _documentStyleList = document.getStyleSelector();

        displayFeatureList(document.getFeatureList());
        if (document.getAbstractView() != null) {
            moveCameraForView(document.getAbstractView());
        } else {
            moveCameraToSeeAllMarkers();
        }
    }

    /**
     * Shown as a dialog fragment tagged "errorDialog".
     */
    private void displayError(String errorMessage) {
        ErrorDialog errorDialog;

        errorDialog = new ErrorDialog();
        errorDialog.setMessage(errorMessage);
        errorDialog.show(getSupportFragmentManager(), "errorDialog");
    }

    /**
     * Dispatches by runtime type; features of any other type are skipped.
     */
    private void displayFeature(Feature feature) {
        if (feature instanceof Placemark) {
            displayPlacemark((Placemark) feature);
        } else if (feature instanceof Document) {
            displayDocument((Document) feature);
        } else if (feature instanceof Folder) {
            displayFolder((Folder) feature);
        }
    }

    /**
     * Features are drawn in list order, and Documents and Folders recurse back through
     * displayFeature.
     */
    private void displayFeatureList(List<Feature> _featureList) {
        Iterator<Feature> iterator = _featureList.iterator();
        Feature feature;

        while (iterator.hasNext()) {
            feature = iterator.next();
            displayFeature(feature);
        }
    }

    private void displayFolder(Folder folder) {
        displayFeatureList(folder.getFeatureList());
    }

    /**
     * Every geometry of a placemark shares the placemark's name, description and resolved style;
     * geometry types other than these three draw nothing.
     */
    private void displayGeometry(Geometry geometry, Placemark placemark, Style style) {
        if (geometry instanceof Point) {
            displayPoint((Point) geometry, placemark.getName(), placemark.getDescription(), style);
        } else if (geometry instanceof Polygon) {
            displayPolygon((Polygon) geometry, placemark.getName(), placemark.getDescription(), style);
        } else if (geometry instanceof LineString) {
            displayLineString((LineString) geometry, placemark.getName(), placemark.getDescription(), style);
        }
    }

    /**
     * The PolylineData wraps the KML line first so its stroke width and color come from the style;
     * a line without coordinates is neither drawn nor tracked. The drawn polyline is attached
     * before the data joins _lineStringList, so tap tests can read its points.
     */
    private void displayLineString(LineString lineString, String title, String description, Style style) {
        PolylineData polylineData = new PolylineData(lineString, title, description, null, style);
        Coordinates coordinates = polylineData.getCoordinates();

        if (coordinates != null) {
            PolylineOptions polylineOptions = new PolylineOptions();
            List<Coordinate> coordinatesList = coordinates.getList();

            for (Coordinate coordinate : coordinatesList) {
                polylineOptions.add(new LatLng(coordinate.getLatitude(), coordinate.getLongitude()));
            }

            polylineOptions.width(polylineData.getStrokeWidth());
            polylineOptions.color(polylineData.getNormalLineColor());

            polylineData.mapPolyline = getMap().addPolyline(polylineOptions);
            _lineStringList.add(polylineData);
        }
    }

    /**
     * The style is resolved once per placemark and applies to all its geometries; a placemark with
     * no geometry list draws nothing.
     */
    private void displayPlacemark(Placemark placemark) {
        Style style = findStyleForPlacemark(placemark);

        Iterable<Geometry> geometries = placemark.getGeometryList();

        if (geometries != null) {
            for (Geometry geometry : geometries) {
                displayGeometry(geometry, placemark, style);
            }
        }
    }

    /**
     * The marker takes the placemark name and description as title and snippet, which
     * getInfoContents and onInfoWindowClick read later. A null marker from the map is not tracked.
     * Icons may load asynchronously, so the marker can show the default pin until its image
     * arrives.
     */
    private void displayPoint(Point point, String title, String description, Style style) {
        Marker marker;
        Coordinate coordinate;
        MarkerOptions markerOptions = new MarkerOptions();

        coordinate = point.getCoordinates();
        markerOptions.position(new LatLng(coordinate.getLatitude(), coordinate.getLongitude()))
                .title(title)
                .snippet(description);

        marker = getMap().addMarker(markerOptions);

        if (marker != null) {
            _markerList.add(marker);

            if (style != null && style.getIconStyle() != null) {
                findImageForMarker(marker, style.getIconStyle());
            }
        }
    }

    /**
     * Only the outer boundary is drawn; inner boundaries are not read. The stroke color is set
     * only when the width is above zero, so a PolyStyle outline of 0 draws no edge.
     */
    private void displayPolygon(Polygon polygon, String title, String description, Style style) {
        PolygonData polygonData = new PolygonData(polygon, title, description, null, style);
        Coordinates coordinates = polygonData.getCoordinates();

        if (coordinates != null) {
            PolygonOptions polygonOptions = new PolygonOptions();
            List<Coordinate> coordinatesList = coordinates.getList();

            for (Coordinate coordinate : coordinatesList) {
                polygonOptions.add(new LatLng(coordinate.getLatitude(), coordinate.getLongitude()));
            }

            polygonOptions.fillColor(polygonData.getNormalFillColor());

            float width = polygonData.getStrokeWidth();
            polygonOptions.strokeWidth(width);
            
            if (width > 0) {
                polygonOptions.strokeColor(polygonData.getNormalLineColor());
            }

            // Tracked together with its drawn polygon so onMapClick can test containment against
            // the drawn points.
            polygonData.mapPolygon = getMap().addPolygon(polygonOptions);
            _polygonList.add(polygonData);
        }
    }

    /**
     * Only one dialog exists at a time: repeated calls while it shows do nothing, and
     * hideProgressDialog clears the field so a later load can show a new one. The dialog is
     * indeterminate.
     */
    private void displayProgressDialog() {
        if (_progressDialog == null) {
            _progressDialog = ProgressDialog.show(this, getString(R.string.loading), getString(R.string.kml_loading_map), true);
        }
    }

    /**
     * A fresh download and a hit in the data manager's local cache both end in
     * foundBitmapforMarker; the requested display size is the square iconSize. Start and failure
     * events do nothing, so the marker keeps its current icon.
     */
    private void downloadImageForMarker(final Marker marker, final int iconSize, final String imageHref) {
        RB_DataManager.getInstance().retrieveImageWithUrl(imageHref, new ImageHandlerDelegate() {
            @Override
            public void downloadHasFailedWithMessage(String message, String urlKey) {
            }

            @Override
            public void downloadHasStartedForUrl(String url) {
            }

            @Override
            public int getDisplayHeight() {
                return iconSize;
            }

            @Override
            public void downloadHasSucceeded(Bitmap image, String cacheKey) {
                foundBitmapforMarker(BitmapDescriptorFactory.fromBitmap(image), marker, imageHref);
            }

            @Override
            public void foundLocalCachedImage(Bitmap image, String cacheKey) {
                foundBitmapforMarker(BitmapDescriptorFactory.fromBitmap(image), marker, imageHref);
            }

            @Override
            public int getDisplayWidth() {
                return iconSize;
            }
        });
    }

    /**
     * A cached descriptor is applied at once; otherwise an href beginning with "http" is
     * downloaded and any other href is treated as a file inside the KMZ. A style without an icon
     * or href leaves the default marker.
     */
    private void findImageForMarker(Marker marker, IconStyle iconStyle) {
        if (iconStyle != null) {
            Icon icon = iconStyle.getIcon();

            if (icon != null) {
                String imageHref = icon.getHref();

                if (imageHref != null) {
                    BitmapDescriptor bitmapDescriptor = _memoryCache.get(imageHref);

                    if (bitmapDescriptor != null) {
                        marker.setIcon(bitmapDescriptor);
                    } else {
                        // The icon is 40 dip converted by Tools.getPixelsFromDip, times the KML
                        // icon scale (1 when not given), truncated to int. For example, a converted
                        // value of 80 with scale 1.5 gives 120.
                        int iconSize = (int) (Tools.getPixelsFromDip(40.0f, this) * (iconStyle.getScale() != null ? iconStyle.getScale() : 1f));
                        if (imageHref.startsWith("http")) {
                            downloadImageForMarker(marker, iconSize, imageHref);
                        } else {
                            loadLocalImageForMarker(marker, imageHref);
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks up the placemark's styleUrl among its own inline selectors, then among the document
     * styles.
     */
    private Style findStyleForPlacemark(Placemark placemark) {
        return findStyleFromStyleUrlInList(placemark.getStyleUrl(), placemark.getStyleSelector());
    }

    /**
     * A leading "#" is removed, so "#red" and "red" match the same id. A null id, or one that is
     * empty after stripping, such as "#" alone, yields null without any lookup.
     */
    private Style findStyleFromStyleUrlInList(String styleId, List<StyleSelector> list) {
        Style style = null;

        if (styleId != null) {

            // Check if id begin with #
            if (styleId.startsWith("#")) {
                styleId = styleId.substring(1);
            }

            if (styleId.length() > 0) {
                // Try to get style from local list first
                style = getStyleFromList(styleId, list);

                // If we find nothing, may be the style is registered in another list (in that case, look into document StyleSelector list
                if (style == null && _documentStyleList != null) {
                    style = getStyleFromList(styleId, _documentStyleList);
                }
            }
        }

        return style;
    }

    /**
     * The descriptor is cached under the href or resource name, so later markers with the same
     * icon skip the load; a null descriptor changes nothing.
     */
    private void foundBitmapforMarker(BitmapDescriptor bitmapDescriptor, Marker marker, String bitmapKey) {
        if (bitmapDescriptor != null) {
            marker.setIcon(bitmapDescriptor);
            _memoryCache.put(bitmapKey, bitmapDescriptor);
        }
    }

    /**
     * Balloon text from the style takes precedence over the placemark name; a missing style, a
     * missing balloon style or null text falls back to the name.
     */
    private String getBalloonTitle(Style style, String title) {
        String tempTitle = null;

        if (style != null) {
            BalloonStyle balloonStyle = style.getBalloonStyle();

            if (balloonStyle != null) {
                tempTitle = balloonStyle.getText();
            }
        }

        if (tempTitle == null) {
            tempTitle = title;
        }

        return tempTitle;
    }

    /**
     * Scans in list order and returns the first selector whose id equals styleId. A plain Style is
     * returned directly. For a StyleMap only the pair keyed "normal", in any letter case, is used:
     * its inline Style if present, otherwise its styleUrl resolved again through
     * findStyleFromStyleUrlInList, which can reach the document list. If a matching StyleMap
     * yields no style, the scan goes on to later selectors.
     */
    private Style getStyleFromList(String styleId, List<StyleSelector> list) {
        Style style = null;

        if (list != null) {
            int index = 0, count = list.size();
            StyleMap styleMap;
            Style tempStyle;
            StyleSelector styleSelector;

            while (style == null && index < count) {
                styleSelector = list.get(index);

                // Check style with the same ID (inline styles may have no ID)
                if (styleId.equals(styleSelector.getId())) {

                    // Check if StyleSelector is instance of StyleMap. If so, check "normal" pairs
                    if (styleSelector instanceof StyleMap) {
                        styleMap = (StyleMap) styleSelector;

                        List<Pair> pairs = styleMap.getPairList();

                        if (pairs != null) {
                            int pairIndex = 0;

                            while (pairIndex < pairs.size() && style == null) {
                                if (pairs.get(pairIndex).getKey().equalsIgnoreCase("normal")) {
                                    tempStyle = pairs.get(pairIndex).getStyle();
                                    if (tempStyle != null) {
                                        style = tempStyle;
                                    } else {
                                        style = findStyleFromStyleUrlInList(pairs.get(pairIndex).getStyleUrl(), list);
                                    }
                                }

                                pairIndex++;
                            }
                        }
                    } else if (styleSelector instanceof Style) {
                        style = (Style) styleSelector;
                    }
                }

                index++;
            }
        }

        return style;
    }

    /**
     * Clearing the field lets displayProgressDialog create a new dialog for the next load.
     */
    private void hideProgressDialog() {
        if (_progressDialog != null) {
            _progressDialog.hide();
            _progressDialog = null;
        }
    }

    /**
     * The KML element maps the resource name to a file path; when it returns null the marker keeps
     * its default icon. The descriptor is read straight from the file, without the iconSize
     * scaling used for downloads.
     */
    private void loadLocalImageForMarker(Marker marker, String imageName) {
        String filePathForKmzResource = _kmlElement.getFilePathForKmzResource(imageName);
        if (filePathForKmzResource != null) {
            foundBitmapforMarker(BitmapDescriptorFactory.fromPath(filePathForKmzResource), marker, imageName);
        }
    }

    /**
     * Shows the failure message and ends the loading state.
     */
    @Override
    public void dataObjectDataCouldNotBeLoaded(KmlMapElement dataObject, int responseCode, String message) {
        displayError(message);
        hideProgressDialog();
    }

    /**
     * Nothing is drawn; only the progress dialog is removed.
     */
    @Override
    public void dataObjectDoesNotExist(KmlMapElement dataObject) {
        hideProgressDialog();
    }

    @Override
    public void dataObjectNetworkProgressChanged(KmlMapElement dataObject, float progress) {

    }

    /**
     * The dialog shown here stays until parsing ends or an error or no-parse callback hides it.
     */
    @Override
    public void dataObjectStartedNetworkOperation(KmlMapElement dataObject) {
        displayProgressDialog();
    }

    @Override
    public void dataObjectWasUpdated(KmlMapElement dataObject) {
        File kmlFile = dataObject.getKmlFile();

        // A file equal to the last parsed one is not parsed again while this map shows its
        // overlays. A path restored from saved state in onCreate names a file that the new map
        // does not show yet, so it is parsed again. When no parse starts, the progress dialog is
        // hidden here because no task will hide it.
        if (kmlFile != null && kmlFile.exists() && (!kmlFile.equals(_lastFileParsed)
                || _markerList.isEmpty() && _polygonList.isEmpty() && _lineStringList.isEmpty())) {
            // Recorded before the task runs, so onSaveInstanceState keeps the path even if the
            // activity is rebuilt during the parse. A null or missing file only hides the dialog.
            _lastFileParsed = kmlFile;
            new KmlParsingTask().execute(kmlFile);
        } else {
            hideProgressDialog();
        }
    }

    /**
     * Acts only on a web element with a URL and only when the map exists. The element is rebuilt
     * from the loaded data's JSON with this activity as observer, so its callbacks drive parsing;
     * the dialog is shown first so it covers any network fetch.
     */
    @Override
    protected void displayLoadedData(RB_Data loadedData, RB_DataRequest dataRequest) {
        RB_WebElement kmlDataObject = (RB_WebElement) loadedData;

        // If loaded Element exists, try to parse it
        if (kmlDataObject != null && kmlDataObject.getUrl() != null && getMap() != null) {
            displayProgressDialog();
            _kmlElement = DataObjectManager.GetInstance().createDataFromJsonString(KmlMapElement.class, loadedData.getAsJsonString(), this);
        }
    }

    /**
     * The title is set in every case. A snippet starting with "<" is taken as HTML and replaced by
     * a show-more label because the window shows plain text; the full snippet still reaches
     * MapPoiActivity through onInfoWindowClick. A null or empty snippet hides the description
     * view.
     */
    @Override
    public View getInfoContents(Marker marker) {
        View view = LayoutInflater.from(this).inflate(R.layout.kml_info_marker_window, null);
        TextView title = (TextView) view.findViewById(R.id.kml_info_marker_window_title);
        TextView description = (TextView) view.findViewById(R.id.kml_info_marker_window_description);

        title.setText(marker.getTitle());

        // Check if description contains html
        String markerSnippet = marker.getSnippet();
        if (markerSnippet != null && markerSnippet.length() > 0) {
            if (markerSnippet.startsWith("<")) {
                markerSnippet = getString(R.string.kml_bubble_show_more);
            }

            description.setText(markerSnippet);
        } else {
            description.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Returning null keeps the map's default window frame, which getInfoContents fills.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    /**
     * Called only for a Document that has an AbstractView, with the camera animated rather than
     * moved.
     */
    void moveCameraForView(AbstractView abstractView) {
        // Only LookAt is handled, and any other view leaves the camera unchanged. Zoom is fixed at
        // 12, and heading and tilt are taken from the LookAt (0 when not given).
        if (abstractView instanceof LookAt) {
            LookAt lookAt = (LookAt) abstractView;

            CameraPosition.Builder builder = new CameraPosition.Builder();
            builder.target(new LatLng(lookAt.getLatitude(), lookAt.getLongitude()))
                    .bearing(lookAt.getHeading() != null ? lookAt.getHeading().floatValue() : 0f)
                    .tilt(lookAt.getTilt() != null ? lookAt.getTilt().floatValue() : 0f)
                    .zoom(12.0f);

            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(builder.build());

            getMap().animateCamera(cameraUpdate);
        }
    }

    /**
     * Every marker position and every vertex of each drawn polygon and line go into one bounds
     * box, animated to with 20 pixels of padding; with nothing drawn the camera stays put. For
     * example, a marker at (10, 20) and a line from (11, 19) to (12, 21) give bounds from (10, 19)
     * to (12, 21).
     */
    void moveCameraToSeeAllMarkers() {
        if (_markerList.size() > 0 || _polygonList.size() > 0 || _lineStringList.size() > 0) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            for (Marker marker : _markerList) {
                builder.include(marker.getPosition());
            }

            // Add polygon loaded to Builder
            for (PolygonData polygonData : _polygonList) {
                for (LatLng latLng : polygonData.mapPolygon.getPoints()) {
                    builder.include(latLng);
                }
            }

            // Add lineString loaded to LatLng builder
            for (PolylineData polylineData : _lineStringList) {
                for (LatLng latLng : polylineData.mapPolyline.getPoints()) {
                    builder.include(latLng);
                }
            }

            CameraUpdate cameraUpadte = CameraUpdateFactory.newLatLngBounds(builder.build(), 20);
            getMap().animateCamera(cameraUpadte);
        }
    }

    /**
     * Listeners are attached only when the map is available at creation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Listen for Google Maps events
        GoogleMap googleMap = getMap();

        if (googleMap != null) {
            googleMap.setOnMapClickListener(this);
            googleMap.setOnInfoWindowClickListener(this);
            googleMap.setInfoWindowAdapter(this);
        }

        // The cache capacity is an eighth of the maximum heap counted in KiB; for example a 64 MiB
        // heap gives 65536 / 8 = 8192.
        final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024) / 8;

        _memoryCache = new LruCache<>(cacheSize);

        // Only the last parsed path is restored, not the overlays; dataObjectWasUpdated reparses
        // because the lists start empty.
        if (savedInstanceState != null) {
            String lastFilePath = savedInstanceState.getString(LAST_PARSED_FILE_KEY);

            if (lastFilePath != null) {
                _lastFileParsed = new File(lastFilePath);
            }
        }
    }

    /**
     * Opens the point detail screen with the marker's title and full snippet under the "title" and
     * "body" extras; placemark markers and the invisible selection marker both lead here.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
        Intent intent = new Intent(this, MapPoiActivity.class);
        intent.putExtra("title", marker.getTitle());
        intent.putExtra("body", marker.getSnippet());
        startActivity(intent);
    }

    /**
     * Polygons are tested before lines, each in drawing order, so the first polygon containing the
     * tap wins over later polygons and any line. Lines match within 100 meters of their path,
     * using straight segments rather than geodesics. A tap on no overlay clears the selection.
     */
    @Override
    public void onMapClick(LatLng latLng) {
        boolean foundOverlay = false;
        int index = 0;

        // Check if the clicked location lies inside a polygon.
        while (!foundOverlay && index < _polygonList.size()) {
            PolygonData polygonData = _polygonList.get(index);

            if (PolyUtil.containsLocation(latLng, polygonData.mapPolygon.getPoints(), false)) {
                foundOverlay = true;
                clickedOnOverlay(polygonData, latLng);
            }

            index++;
        }

        // If no polygon was found, check LineStrings
        index = 0;
        while (!foundOverlay && index < _lineStringList.size()) {
            PolylineData polylineData = _lineStringList.get(index);

            if (PolyUtil.isLocationOnPath(latLng, polylineData.mapPolyline.getPoints(), false, 100)) {
                foundOverlay = true;
                clickedOnOverlay(polylineData, latLng);
            }
            index++;
        }

        if (!foundOverlay) {
            deselectCurrentOverlay();
        }
    }

    /**
     * The path is written before the superclass saves, and a null path writes nothing, so onCreate
     * then finds no key.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (_lastFileParsed != null) {
            outState.putString(LAST_PARSED_FILE_KEY, _lastFileParsed.getPath());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Shared state of a tappable polygon or line: balloon title, description and style, plus
     * colors and width derived lazily from the style, with -1 marking a value not yet computed.
     * Subclasses implement willBeSelected and willBeDeselected to switch the drawn shape between
     * normal and highlighted colors.
     */
    private abstract class KmlOverlayData {
        private int _normalColor = -1;
        private int _highlightedColor = -1;
        private Float _strokeWidth = -1f;
        public String title;
        public String description;
        public Style style;

        public KmlOverlayData(String title, String description, Style style) {
            this.title = title;
            this.description = description;
            this.style = style;
        }

        /**
         * Derived once from the normal line color by ColorTools.changeAlphaOfColorByValue with
         * value 100, then reused on every selection.
         */
        protected int getHighlightedLineColor() {
            if (_highlightedColor == -1) {
                _highlightedColor = ColorTools.changeAlphaOfColorByValue(getNormalLineColor(), (byte) 100);
            }
            return _highlightedColor;
        }

        /**
         * Computed on first use and cached; it is the stroke color for lines and polygon edges,
         * both when drawn and when deselected.
         */
        protected int getNormalLineColor() {
            if (_normalColor == -1) {
                try {
                    LineStyle lineStyle = style.getLineStyle();

                    // A line width of zero or less gives color 0, which is fully transparent (no
                    // width means the KML default of 1). KML
                    // stores colors as aabbggrr, so they are converted before Color.parseColor.
                    // Any exception, such as a missing style or line style or an unparseable
                    // color, falls back to black.
                    if (lineStyle.getWidth() == null || lineStyle.getWidth() > 0) {
                        _normalColor = Color.parseColor(StringTools.convertKmlABGRtoARGB(lineStyle.getColor()));
                    } else {
                        _normalColor = 0;
                    }
                } catch (Exception e) {
                    _normalColor = Color.BLACK;
                }
            }
            return _normalColor;
        }

        public Float getStrokeWidth() {
            // Without a usable line style or width the width falls back to 1. The value is converted from
            // dip to pixels once and then cached.
            if (_strokeWidth == -1) {
                try {
                    _strokeWidth = style.getLineStyle().getWidth().floatValue();
                } catch (Exception e) {
                    _strokeWidth = 1f;
                }

                // The cached width is in pixels, which is what PolylineOptions and PolygonOptions
                // receive.
                _strokeWidth = (float) Tools.getPixelsFromDip(_strokeWidth, MapKmlActivity.this);
            }

            return _strokeWidth;
        }

        public abstract void willBeDeselected();

        public abstract void willBeSelected();
    }

    /**
     * Reads the KML file on a background thread with the simpleKML Serializer and draws the result
     * on the main thread. A parse error is printed and gives a null result, which draws nothing
     * but still hides the dialog.
     */
    private class KmlParsingTask extends AsyncTask<File, Void, Kml> {
        @Override
        protected Kml doInBackground(File... params) {
            Serializer serializer = new Serializer();
            Kml kml = null;

            try {
                // A task cancelled before reading skips the parse and returns null.
                if (!isCancelled()) {
                    kml = serializer.read(params[0]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return kml;
        }

        @Override
        protected void onPostExecute(Kml kml) {
            if (kml != null && !this.isCancelled()) {
                // The previous overlays are taken off the map and the tracking lists cleared before
                // the new document is displayed, so camera fitting and tap tests use only the new
                // overlays.
                deselectCurrentOverlay();
                getMap().clear();
                _lineStringList.clear();
                _polygonList.clear();
                _markerList.clear();

                // The root feature may be a Document, a Folder or a Placemark. Only a Document
                // places the camera itself.
                Feature feature = kml.getFeature();
                displayFeature(feature);
                if (!(feature instanceof Document)) {
                    moveCameraToSeeAllMarkers();
                }
            }

            // Hidden in every case, including a failed or cancelled parse.
            hideProgressDialog();
        }

        @Override
        protected void onPreExecute() {
            // displayProgressDialog does nothing if a dialog is already showing.
            displayProgressDialog();
        }
    }

    /**
     * Polygon overlay that adds fill colors to the shared line colors; mapPolygon is null until
     * displayPolygon attaches the drawn shape.
     */
    private class PolygonData extends KmlOverlayData {
        private int _normalFillColor = -1;
        private int _highlightedFillColor = -1;
        public com.google.android.gms.maps.model.Polygon mapPolygon;
        private final Polygon kmlPolygon;

        public PolygonData(Polygon kmlPolygon, String title, String description, com.google.android.gms.maps.model.Polygon mapPolygon, Style style) {
            super(title, description, style);
            this.mapPolygon = mapPolygon;
            this.kmlPolygon = kmlPolygon;
        }

        /**
         * Returns the outer boundary's ring coordinates, or null when the polygon has no outer
         * boundary or ring, which makes displayPolygon skip it.
         */
        public Coordinates getCoordinates() {
            LinearRing linearRing;
            Coordinates coordinates = null;
            Boundary boundary = kmlPolygon.getOuterBoundaryIs();

            if (boundary != null) {
                linearRing = boundary.getLinearRing();

                if (linearRing != null) {
                    coordinates = linearRing.getCoordinates();
                }
            }

            return coordinates;
        }

        /**
         * Same lazy derivation as the line highlight, applied to the fill color.
         */
        protected int getHighlightedFillColor() {
            if (_highlightedFillColor == -1) {
                _highlightedFillColor = ColorTools.changeAlphaOfColorByValue(getNormalFillColor(), (byte) 100);
            }
            return _highlightedFillColor;
        }

        protected int getNormalFillColor() {
            if (_normalFillColor == -1) {
                try {
                    PolyStyle polyStyle = style.getPolyStyle();
                    // A KML fill of 0 gives a transparent fill color (no fill means the KML default
                    // of 1). Missing styles or
                    // unparseable colors fall back to black.
                    if (polyStyle.getFill() == null || polyStyle.getFill() != 0) {
                        _normalFillColor = Color.parseColor(StringTools.convertKmlABGRtoARGB(polyStyle.getColor()));
                    } else {
                        _normalFillColor = 0;
                    }
                } catch (Exception e) {
                    _normalFillColor = Color.BLACK;
                }
            }
            return _normalFillColor;
        }

        /**
         * The base width, already in pixels, is kept unless the PolyStyle sets outline to 0, which
         * forces 0 so displayPolygon leaves the stroke color unset.
         */
        @Override
        public Float getStrokeWidth() {
            Float width = super.getStrokeWidth();

            if (style != null) {
                PolyStyle polyStyle = style.getPolyStyle();

                // Only change width if polyStyle object is defined with an outline of 0
                if (polyStyle != null && polyStyle.getOutline() != null && polyStyle.getOutline() == 0) {
                    width = 0f;
                }
            }
            return width;
        }

        /**
         * Restores the cached normal colors used when the polygon was drawn.
         */
        @Override
        public void willBeDeselected() {
            mapPolygon.setFillColor(getNormalFillColor());
            mapPolygon.setStrokeColor(getNormalLineColor());
        }

        @Override
        public void willBeSelected() {
            mapPolygon.setFillColor(getHighlightedFillColor());
            mapPolygon.setStrokeColor(getHighlightedLineColor());
        }
    }

    /**
     * Line overlay; mapPolyline is null until displayLineString attaches the drawn line, and
     * selection changes only its stroke color.
     */
    private class PolylineData extends KmlOverlayData {
        public Polyline mapPolyline;
        private final LineString kmlPolyline;

        public PolylineData(LineString kmlPolyline, String title, String description, Polyline mapPolyline, Style style) {
            super(title, description, style);
            this.mapPolyline = mapPolyline;
            this.kmlPolyline = kmlPolyline;
        }

        /**
         * May return null, in which case displayLineString draws nothing.
         */
        public Coordinates getCoordinates() {
            return kmlPolyline.getCoordinates();
        }

        @Override
        public void willBeDeselected() {
            mapPolyline.setColor(getNormalLineColor());
        }

        @Override
        public void willBeSelected() {
            mapPolyline.setColor(getHighlightedLineColor());
        }
    }
}
