/*
 * Keeps notice and warning reports in sync between a Firebase Realtime Database and a GoogleMap,
 * and shows or hides their markers by age and by distance from the user. The constructor picks two
 * database lists named after the device's raw UTC hour offset. setmMap then attaches the child
 * listeners that parse each entry, draw its marker and record it in an in-memory list.
 * setLastKnowLocation re-checks those lists once the user has moved far enough, deleting expired
 * entries from the list, database and map. New reports are written under the next free numeric key
 * by a transaction that retries on collision, and they reach the map through the same listeners.
 */
package com.welrilia.policeradarapp.firebase;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.welrilia.policeradarapp.R;
import com.welrilia.policeradarapp.data.MarkerData;
import com.welrilia.policeradarapp.manager.MarkerNotificationManager;
import com.welrilia.policeradarapp.utils.Measure;
import com.welrilia.policeradarapp.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class FireBaseHandler {
    // marker keys
    private static final String NOTICE_LIST_KEY = "notice_list_key";
    private static final String WARNING_LIST_KEY = "warning_list_key";

    /**
     * These are the database lists for this device's offset, set once in the constructor; every
     * read, write and deletion goes through them.
     */
    private DatabaseReference refNoticeList;
    private DatabaseReference refWarningList;

    /**
     * Local records of the markers drawn so far, with their keys and removal times; the listeners
     * add entries and a refresh removes the ones it finds expired.
     */
    private ArrayList<MarkerData> warningMarkerList;
    private ArrayList<MarkerData> noticeMarkerList;

    private MarkerNotificationManager markerNotificationManager;

    // marker child ID
    private long lastNoticeChildID = 0;
    /**
     * Each holds the last numeric key delivered by its listener or found taken by a transaction,
     * and the next report is written at that value plus one.
     */
    private long lastWarningChildID = 0;

    /**
     * This is set only by setmMap, which is also where the listeners that add markers are
     * attached, so it is non-null whenever a marker is drawn.
     */
    private GoogleMap mMap;

    /**
     * lastKnowLocation is the newest fix; lastRefreshLocation is where the last refresh ran, and
     * it stays null until the first fix arrives.
     */
    private LatLng lastKnowLocation;
    private LatLng lastRefreshLocation;

    public FireBaseHandler(MarkerNotificationManager markerNotificationManager){
        // getInstance returns the default app's database, so every handler works under the same
        // root.
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference root =  database.getReference();

        // inicialazing marker lists
        noticeMarkerList = new ArrayList<>();
        warningMarkerList = new ArrayList<>();

        // setting referenece
        int hourDifference = (int) TimeUnit.HOURS.convert(Calendar.getInstance().getTimeZone().getRawOffset(),
                TimeUnit.MILLISECONDS);
        // getRawOffset ignores daylight saving, and the conversion truncates toward zero. So UTC+2
        // gives 7,200,000 ms, then 2, then notice_list_key_2_hours, while UTC-3:30 gives -3 and
        // notice_list_key_-3_hours. Devices only see reports from the same whole-hour offset.
        String diff = hourDifference + "_hours";
        refNoticeList = root.child(NOTICE_LIST_KEY + "_" + diff);
        refWarningList = root.child(WARNING_LIST_KEY + "_" + diff);

        // setting notification manager
        this.markerNotificationManager = markerNotificationManager;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Handle refresh marker location

    public void setLastKnowLocation(LatLng lastKnowLocation) {
        // Every fix is stored, but refreshes are throttled: the first fix always refreshes, and
        // later ones refresh only when they are at least MIN_REFRESH_MARKER_DISTANCE_IN_METERS
        // from the previous refresh point, so small moves add up until they cross it.
        this.lastKnowLocation = lastKnowLocation;
        if (lastRefreshLocation == null) {
            lastRefreshLocation = lastKnowLocation;
            // Expiry is only checked during a refresh, so a marker stays on the map after its
            // removal time until the user next moves far enough.
            refreshWarningMarker();
            refreshNoticeMarker();
        } else {
            double distance = Measure.distance(lastKnowLocation, lastRefreshLocation);
            if (distance >= Utils.MIN_REFRESH_MARKER_DISTANCE_IN_METERS) {
                lastRefreshLocation = lastKnowLocation;
                refreshWarningMarker();
                refreshNoticeMarker();
            }
        }
    }

    /**
     * Hides live markers beyond 4500 m and shows nearer ones with an alpha derived from their
     * removal time. Expired markers are dropped from the list, the database and the map.
     */
    private void refreshWarningMarker() {
        // iterate over a copy, expired markers are removed from the list
        for (MarkerData warningMarker : new ArrayList<>(warningMarkerList)) {
            // Distance is measured from the latest fix, which at this point equals
            // lastRefreshLocation.
            double distance = Measure.distance(lastKnowLocation, warningMarker.getMarker().getPosition());
            // A marker counts as live only while its removal time is strictly after now; at or
            // past that time the else branch deletes it.
            if (warningMarker.getMarkerRemoveTime().after(Calendar.getInstance())){
                if (distance <= 4500) {
                    // A zero alpha means the marker was hidden, so the notification fires when a
                    // marker comes into range, not on every refresh while it stays there.
                    if (warningMarker.getMarker().getAlpha() == 0) {
                        markerNotificationManager.showWarningMarkerNotification();
                    }
                    // While the marker is in range, its alpha is recomputed from the removal time
                    // on each refresh.
                    warningMarker.getMarker().setAlpha(Measure.alpha(warningMarker.getMarkerRemoveTime()));
                } else {
                    // Alpha 0 keeps the marker on the map but invisible, and sets it up to notify
                    // again when it comes back into range.
                    warningMarker.getMarker().setAlpha(0);
                }
            } else {
                warningMarkerList.remove(warningMarker);
                // The database deletion removes the report for all clients reading this list,
                // while the lines around it clear this device's list and map.
                refWarningList.child(warningMarker.getFirebaseID() + "").removeValue();
                warningMarker.getMarker().remove();
            }
        }
    }

    /**
     * Applies the same rules as refreshWarningMarker to notice markers and their list.
     */
    private void refreshNoticeMarker() {
        // iterate over a copy, expired markers are removed from the list
        for (MarkerData noticeMarker : new ArrayList<>(noticeMarkerList)) {
            double distance = Measure.distance(lastKnowLocation, noticeMarker.getMarker().getPosition());
            if (noticeMarker.getMarkerRemoveTime().after(Calendar.getInstance())) {
                if (distance <= 4500) {
                    if (noticeMarker.getMarker().getAlpha() == 0) {
                        markerNotificationManager.showNoticeMarkerNotification();
                    }
                    noticeMarker.getMarker().setAlpha(Measure.alpha(noticeMarker.getMarkerRemoveTime()));
                } else {
                    noticeMarker.getMarker().setAlpha(0);
                }
            } else {
                noticeMarkerList.remove(noticeMarker);
                refNoticeList.child(noticeMarker.getFirebaseID() +"").removeValue();
                noticeMarker.getMarker().remove();
            }
        }
    }

    /**
     * Calling this again would attach a second pair of listeners, and every entry would then be
     * drawn twice.
     */
    public void setmMap(GoogleMap mMap) {
        this.mMap = mMap;
        setNoticeListListener();
        setWarningListListener();
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // handling Firebase notice markers (child IDs, removal by time and location)

    // Setting notice marker listener
    private void setNoticeListListener() {
        // Once attached, Firebase calls onChildAdded for each existing child and then for each new
        // one, so the same code loads older reports and live ones.
        refNoticeList.addChildEventListener(new ChildEventListener() {

            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {

                // setting new notice marker ID
                try {
                    // The key is recorded before the value is checked, so even a malformed value
                    // advances the next write key; a non-numeric key leaves it unchanged and the
                    // entry is skipped.
                    lastNoticeChildID = Long.parseLong(dataSnapshot.getKey());
                } catch (NumberFormatException e) {
                    return;
                }

                // getting data from firebase
                Object noticeValue = dataSnapshot.getValue();
                // Only string values are parsed; a value of any other type is ignored.
                String noticeData = noticeValue instanceof String ? (String) noticeValue : null;

                if (noticeData != null) {
                    //parsing notice data
                    String[] noticeDataSplit = noticeData.split(";");
                    // Fields past the third are ignored. Entries with fewer than three fields, or
                    // with fields that fail to parse, are skipped and left in the database.
                    if (noticeDataSplit.length < 3) {
                        return;
                    }

                    // parsing notice time
                    long createdTimeInMS;
                    double lat;
                    double lng;
                    try {
                        createdTimeInMS = Long.parseLong(noticeDataSplit[0]);
                        lat = Double.parseDouble(noticeDataSplit[1]);
                        lng = Double.parseDouble(noticeDataSplit[2]);
                    } catch (NumberFormatException e) {
                        return;
                    }
                    // The removal time is the reporter's creation time plus
                    // MARKER_LIFE_TIME_IN_MINUTES: with a lifetime of L minutes, a report created
                    // at 12:00 expires at 12:00 plus L, compared against this device's clock.
                    Calendar markerRemoveTime=  Calendar.getInstance();
                    markerRemoveTime.setTimeInMillis(createdTimeInMS);
                    markerRemoveTime.add(Calendar.MINUTE, Utils.MARKER_LIFE_TIME_IN_MINUTES);

                    //check notice remove time
                    if (markerRemoveTime.after(Calendar.getInstance())){
                        // latitude and longitude
                        LatLng noticeLatLng = new LatLng(lat, lng);

                        // setting notice marker on map
                        addNoticeMarker(lastNoticeChildID, noticeLatLng, markerRemoveTime);
                    } else {
                        // An entry that has already expired when it arrives is deleted from the
                        // database instead of drawn, so whichever client loads it first purges it.
                        refNoticeList.child(lastNoticeChildID + "").removeValue();
                    }
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Draws the marker and stores it in noticeMarkerList. It then hides the marker unless the
     * user's position is known and within MARKER_VISIBLE_RADIUS_IN_METERS, and notifies only in
     * that visible case.
     */
    private void addNoticeMarker (long  noticeChildID, LatLng noticeMarkerLatLng, Calendar markerRemoveTime){
        if (noticeMarkerLatLng != null) {
            //setting marker options
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(noticeMarkerLatLng);

            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_notice_marker));
            markerOptions.alpha(Measure.alpha(markerRemoveTime));
            // An anchor of 0.5, 0.5 centres the icon on the reported point instead of hanging it
            // from its bottom edge.
            markerOptions.anchor(0.5f, 0.5f);

            //setting marker on map
            Marker noticeMarker = mMap.addMarker(markerOptions);

            // add new marker to marker list
            noticeMarkerList.add(new MarkerData(noticeChildID ,noticeMarker, markerRemoveTime));

            //test actual distance between user and notice marker
            if(lastKnowLocation != null) {
                if(Measure.distance(lastKnowLocation, noticeMarkerLatLng) > Utils.MARKER_VISIBLE_RADIUS_IN_METERS){
                    //marker is more than 3000 away
                    noticeMarker.setAlpha(0);
                } else {
                    // This fires once for each marker added in range; a later refresh notifies
                    // again only if the marker was hidden in between.
                    markerNotificationManager.showNoticeMarkerNotification();
                }
            } else {
                //user position is unknown
                noticeMarker.setAlpha(0);
            }
        }
    }

    /**
     * Writes a new notice at the current location under the last seen key + 1, or the first free
     * key after it. The value uses the layout parsed by onChildAdded: device time in epoch
     * milliseconds, latitude, longitude.
     * Requires a prior location, since lastKnowLocation is dereferenced.
     */
    public void addNoticeMarkerOnFireBase() {

        // handling Firebase data overflow
        long newMarkerChildId;
        // Adding one at Long.MAX_VALUE would overflow to a negative key, so the key wraps to 0,
        // and the retry below steps past any low keys already taken.
        if (lastNoticeChildID == Long.MAX_VALUE) {
            // when new keys overflow Firebase list
            newMarkerChildId = 0;
        } else {
            newMarkerChildId = lastNoticeChildID + 1;
        }

        //setting new notice marker time/latitude/longitude, unless another report has taken the key
        refNoticeList.child(newMarkerChildId + "").runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                // doTransaction can run more than once, at first against a locally cached null;
                // aborting whenever a value exists means an existing key is never overwritten.
                if (mutableData.getValue() != null) {
                    return Transaction.abort();
                }
                mutableData.setValue(Calendar.getInstance().getTimeInMillis()
                        + ";"
                        + lastKnowLocation.latitude
                        + ";"
                        + lastKnowLocation.longitude);
                // No marker is drawn here: the committed child reaches onChildAdded, which parses
                // it and adds the marker.
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                // the key is taken: try the next one
                if (!committed && databaseError == null) {
                    // An abort without an error means the key was occupied, so the code treats
                    // that key as seen and recurses to try the next one. For example, if the last
                    // key seen is 7, it tries 8, and if 8 is taken it tries 9. An error or a
                    // commit ends the chain.
                    lastNoticeChildID = newMarkerChildId;
                    addNoticeMarkerOnFireBase();
                }
            }
        });
    }


    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // handling Firebase warning markers (child IDs, removal by time and location)

    private void setWarningListListener() {
        // Mirrors the notice listener for the warning list, with the same key, parsing and expiry
        // rules.
        refWarningList.addChildEventListener(new ChildEventListener() {

            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {

                try {
                    // As with notices, the key is recorded even when the value later proves
                    // unusable.
                    lastWarningChildID = Long.parseLong(dataSnapshot.getKey());
                } catch (NumberFormatException e) {
                    return;
                }

                // getting data from firebase
                Object warningValue = dataSnapshot.getValue();
                String warningData = warningValue instanceof String ? (String) warningValue : null;

                if (warningData != null) {
                    //parsing warning data
                    String[] warningDataSplit = warningData.split(";");
                    if (warningDataSplit.length < 3) {
                        return;
                    }

                    // parsing warning time
                    long createdTimeInMS;
                    double lat;
                    double lng;
                    try {
                        createdTimeInMS = Long.parseLong(warningDataSplit[0]);
                        lat = Double.parseDouble(warningDataSplit[1]);
                        lng = Double.parseDouble(warningDataSplit[2]);
                    } catch (NumberFormatException e) {
                        return;
                    }
                    Calendar markerRemoveTime=  Calendar.getInstance();
                    markerRemoveTime.setTimeInMillis(createdTimeInMS);
                    markerRemoveTime.add(Calendar.MINUTE, Utils.MARKER_LIFE_TIME_IN_MINUTES);
                    if (markerRemoveTime.after(Calendar.getInstance())){
                        // latitude and longitude
                        LatLng warningLatLng = new LatLng(lat, lng);

                        // setting warning marker on map
                        addWarningMarker(lastWarningChildID, warningLatLng, markerRemoveTime);
                    }
                    else {
                        // Expired warnings are purged from the database in the same way as expired
                        // notices.
                        refWarningList.child(lastWarningChildID + "").removeValue();
                    }
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Uses the same drawing and visibility rules as addNoticeMarker, with the warning icon and the
     * warning list.
     */
    private void addWarningMarker (long warningChildID, LatLng warningMarkerLatLng, Calendar markerRemoveTime){
        if (warningMarkerLatLng != null) {
            //setting marker options
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(warningMarkerLatLng);

            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_warning_marker));
            markerOptions.alpha(Measure.alpha(markerRemoveTime));
            markerOptions.anchor(0.5f, 0.5f);

            //setting marker on map
            Marker warningMarker =  mMap.addMarker(markerOptions);

            // add new marker to marker list
            warningMarkerList.add(new MarkerData(warningChildID, warningMarker, markerRemoveTime));

            //test actual distance between user and warning marker
            if(lastKnowLocation != null) {
                if(Measure.distance(lastKnowLocation, warningMarkerLatLng) > Utils.MARKER_VISIBLE_RADIUS_IN_METERS){
                    //marker is more than 3000 away
                    warningMarker.setAlpha(0);
                } else {
                    markerNotificationManager.showWarningMarkerNotification();
                }
            } else {
                //user position is unknown
                warningMarker.setAlpha(0);
            }
        }
    }

    /**
     * Uses the same key choice, collision retry and value layout as addNoticeMarkerOnFireBase, and
     * it also dereferences lastKnowLocation, so a location fix must exist first.
     */
    public void addWarningMarkerOnFireBase() {

        // handling Firebase data overflow
        long newMarkerChildId;
        if (lastWarningChildID == Long.MAX_VALUE) {
            // when new keys overflow Firebase list
            newMarkerChildId = 0;
        } else {
            newMarkerChildId = lastWarningChildID + 1;
        }

        //setting new warning marker time/latitude/longitude, unless another report has taken the key
        refWarningList.child(newMarkerChildId + "").runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                if (mutableData.getValue() != null) {
                    return Transaction.abort();
                }
                mutableData.setValue(Calendar.getInstance().getTimeInMillis()
                        + ";"
                        + lastKnowLocation.latitude
                        + ";"
                        + lastKnowLocation.longitude);
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                // the key is taken: try the next one
                if (!committed && databaseError == null) {
                    // An aborted, error-free transaction advances past the taken key and tries
                    // again with the next one.
                    lastWarningChildID = newMarkerChildId;
                    addWarningMarkerOnFireBase();
                }
            }
        });
    }
}
