// Stand-in for the Google Maps SDK (play-services-maps), which needs the Play services app on a
// device to draw a map; only the members the app calls.
package com.google.android.gms.maps;

/** Called once the map of a SupportMapFragment is ready. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
