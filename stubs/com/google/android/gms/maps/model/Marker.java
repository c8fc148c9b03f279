// Stand-in for the map renderer, which is not rebuilt here: a marker that its map keeps until
// remove().
package com.google.android.gms.maps.model;

import java.util.List;

public class Marker {
    private final List<Marker> map;
    private final LatLng position;
    private final BitmapDescriptor icon;
    private float alpha;

    public Marker(List<Marker> map, MarkerOptions options) {
        this.map = map;
        position = options.position;
        icon = options.icon;
        alpha = options.alpha;
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void remove() {
        map.remove(this);
    }
}
