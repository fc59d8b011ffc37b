// Stand-in for Google Play services' com.google.android.gms.maps.model.PolygonOptions.
package com.google.android.gms.maps.model;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * Chained setters record polygon points, fill colour, stroke width and stroke colour.
 */
public final class PolygonOptions {

    final List<LatLng> points = new ArrayList<LatLng>();
    int fillColor = Color.TRANSPARENT;
    float strokeWidth = 10.0f;
    int strokeColor = Color.BLACK;

    public PolygonOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public PolygonOptions fillColor(int color) {
        fillColor = color;
        return this;
    }

    public PolygonOptions strokeWidth(float width) {
        strokeWidth = width;
        return this;
    }

    public PolygonOptions strokeColor(int color) {
        strokeColor = color;
        return this;
    }
}
