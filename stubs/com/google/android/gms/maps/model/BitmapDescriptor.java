// Stand-in for Google Play services' com.google.android.gms.maps.model.BitmapDescriptor: the image of a
// marker (a default pin of some hue, a bitmap or an image file). Nothing is drawn by the stand-in map.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final float hue;
    private final Bitmap bitmap;
    private final String path;

    BitmapDescriptor(float hue, Bitmap bitmap, String path) {
        this.hue = hue;
        this.bitmap = bitmap;
        this.path = path;
    }

    @Override
    public String toString() {
        return bitmap != null ? "bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight()
                : path != null ? "file " + path : "default marker, hue " + hue;
    }
}
