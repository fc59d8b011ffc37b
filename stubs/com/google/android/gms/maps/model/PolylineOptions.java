// Stand-in for Google Play services' com.google.android.gms.maps.model.PolylineOptions.
package com.google.android.gms.maps.model;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * Chained setters record polyline points, line width and colour.
 */
public final class PolylineOptions {

    final List<LatLng> points = new ArrayList<LatLng>();
    float width = 10.0f;
    int color = Color.BLACK;

    public PolylineOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }
}
