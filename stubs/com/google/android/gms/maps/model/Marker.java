// Stand-in for Google Play services' com.google.android.gms.maps.model.Marker: a marker the stand-in
// GoogleMap keeps (identity equality, as the app uses markers as map keys).
package com.google.android.gms.maps.model;

public final class Marker {

    /** The map that holds the marker (the stand-in GoogleMap, in another package). */
    public interface Owner {
        void removeMarker(Marker marker);

        void showInfoWindow(Marker marker);
    }

    private final Owner owner;
    private final LatLng position;
    private final String title;
    private final String snippet;
    private BitmapDescriptor icon;

    public Marker(MarkerOptions options, Owner owner) {
        if (options.position == null) {
            throw new IllegalArgumentException("no position in the MarkerOptions");
        }
        this.owner = owner;
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void showInfoWindow() {
        owner.showInfoWindow(this);
    }

    public void remove() {
        owner.removeMarker(this);
    }
}
