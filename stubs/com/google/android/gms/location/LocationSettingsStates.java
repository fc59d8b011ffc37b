// Stand-in for Google Play services' com.google.android.gms.location.LocationSettingsStates (the app
// only fetches it).
package com.google.android.gms.location;

public final class LocationSettingsStates {
    LocationSettingsStates() {
    }
}
