/* Stand-in for Google Maps (a renderer, not served in a version that fits this code): see README. */
package com.google.android.gms.maps.model;

/** A marker image, named by its resource id. */
public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
