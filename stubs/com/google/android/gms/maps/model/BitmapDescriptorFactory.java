// Stand-in for Google Play services' com.google.android.gms.maps.model.BitmapDescriptorFactory.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    public static final float HUE_RED = 0.0f;
    public static final float HUE_GREEN = 120.0f;

    private BitmapDescriptorFactory() {
    }

    /**
     * This works before any map or MapsInitializer set-up, unlike Play services, whose factory
     * must be initialised first.
     */
    public static BitmapDescriptor defaultMarker(float hue) {
        if (hue < 0 || hue >= 360) {
            throw new IllegalArgumentException("hue must be in [0, 360): " + hue);
        }
        return new BitmapDescriptor(hue, null, null);
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(HUE_RED, image, null);
    }

    /** An image file given by its absolute path. */
    public static BitmapDescriptor fromPath(String absolutePath) {
        return new BitmapDescriptor(HUE_RED, null, absolutePath);
    }
}
