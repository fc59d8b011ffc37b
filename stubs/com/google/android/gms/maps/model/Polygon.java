// Stand-in for Google Play services' com.google.android.gms.maps.model.Polygon: an area the stand-in
// GoogleMap keeps (not drawn).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {

    private final List<LatLng> points;
    private final float strokeWidth;
    private int fillColor;
    private int strokeColor;

    /**
     * The stub builds this straight from the options, while in the library a Polygon is obtained
     * from GoogleMap.addPolygon.
     */
    public Polygon(PolygonOptions options) {
        points = new ArrayList<LatLng>(options.points);
        strokeWidth = options.strokeWidth;
        fillColor = options.fillColor;
        strokeColor = options.strokeColor;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(points);
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
    }
}
