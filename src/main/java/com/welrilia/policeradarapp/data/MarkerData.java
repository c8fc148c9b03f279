/*
 * Pairs one map marker with its database child key and the time after which it expires, as kept in
 * the handler's marker lists. The constructor sets every field once, and no setters exist.
 */
package com.welrilia.policeradarapp.data;

import com.google.android.gms.maps.model.Marker;

import java.util.Calendar;

public class MarkerData {
    private long firebaseID;
    private Marker marker;
    private Calendar markerRemoveTime;

    public MarkerData (long firebaseID, Marker marker, Calendar markerRemoveTime){
        this.firebaseID = firebaseID;
        this.marker = marker;
        this.markerRemoveTime = markerRemoveTime;
    }

    public long getFirebaseID() { return firebaseID; }

    public Calendar getMarkerRemoveTime() { return markerRemoveTime;}

    public Marker getMarker(){
        return marker;
    }
}
