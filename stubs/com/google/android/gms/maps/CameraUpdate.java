// Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdate: a camera move, applied
// by the stand-in GoogleMap.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    private static final float MAX_ZOOM = 21.0f;

    private final CameraPosition position;
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(CameraPosition position, LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.position = position;
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /**
     * The camera after this move, on a map of the given free size in pixels (the view less the map's
     * padding); fitting bounds needs that size, as on a real map.
     */
    CameraPosition applyTo(CameraPosition current, int width, int height, float density) {
        if (position != null) {
            return position;
        }
        if (target != null) {
            return new CameraPosition.Builder().target(target).zoom(zoom).tilt(current.tilt).bearing(current.bearing).build();
        }
        if (width <= 0 || height <= 0) {
            throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
        }
        // Web Mercator: at zoom z the world is 256 * 2^z dp wide.
        double north = mercatorY(bounds.northeast.latitude), south = mercatorY(bounds.southwest.latitude);
        double lngSpan = (bounds.northeast.longitude - bounds.southwest.longitude) / 360.0;
        double ySpan = (north - south) / (2 * Math.PI);
        double worldWidth = 256.0 * density;
        double freeWidth = Math.max(1, width - 2 * padding), freeHeight = Math.max(1, height - 2 * padding);
        double fitZoom = Math.min(log2(freeWidth / worldWidth / lngSpan), log2(freeHeight / worldWidth / ySpan));
        float zoom = (float) Math.max(0, Math.min(MAX_ZOOM, fitZoom));

        LatLng center = new LatLng(Math.toDegrees(Math.atan(Math.sinh((north + south) / 2))),
                (bounds.northeast.longitude + bounds.southwest.longitude) / 2);
        return new CameraPosition.Builder().target(center).zoom(zoom).build();
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05, Math.min(85.05, latitude))));
        return 0.5 * Math.log((1 + sin) / (1 - sin));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
