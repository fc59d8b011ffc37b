// Stand-in for Google Play services' com.google.android.gms.maps.MapView: a plain view (no tiles are
// drawn) that holds the stand-in GoogleMap and shows its info window. Built from XML.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private static final String STATE_KEY = "com.google.android.gms.maps.MapView.camera";

    private final GoogleMap map;
    private boolean laidOut;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFE8E4DC);
        map = new GoogleMap(this);
    }

    public GoogleMap getMap() {
        return map;
    }

    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            map.restoreState(savedInstanceState, STATE_KEY);
        }
    }

    public void onResume() {
        map.startLocation();
    }

    public void onPause() {
        map.stopLocation();
    }

    public void onDestroy() {
        map.stopLocation();
    }

    public void onSaveInstanceState(Bundle outState) {
        map.saveState(outState, STATE_KEY);
    }

    /** Nothing is cached here. */
    public void onLowMemory() {
    }

    /** Once the view has a size, the map shows its camera (a bounds move may now be made). */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!laidOut && right > left && bottom > top) {
            laidOut = true;
            map.cameraMoved();
        }
    }
}
