/* Stand-in for Google Maps (a renderer, not served in a version that fits this code): see README. */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
