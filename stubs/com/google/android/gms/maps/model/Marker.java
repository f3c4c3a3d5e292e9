/* Stand-in for Google Maps (a renderer, not served in a version that fits this code): see README. */
package com.google.android.gms.maps.model;

/** A marker placed on the map from its options. */
public final class Marker {
    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public String getSnippet() {
        return options.snippet;
    }
}
