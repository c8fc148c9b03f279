// Stand-in for the map renderer, which is not rebuilt here.
package com.google.android.gms.maps.model;

public class MarkerOptions {
    LatLng position;
    BitmapDescriptor icon;
    float alpha = 1;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions alpha(float alpha) {
        this.alpha = alpha;
        return this;
    }

    /** The renderer's placement of the image; nothing is drawn here. */
    public MarkerOptions anchor(float u, float v) {
        return this;
    }
}
