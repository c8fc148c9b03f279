package com.welrilia.policeradarapp.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.welrilia.policeradarapp.R;
import com.welrilia.policeradarapp.manager.MarkerNotificationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class FireBaseHandlerTest {
    private static final String NOTICES = "notice_list_key_1_hours";
    private static final String WARNINGS = "warning_list_key_1_hours";
    // along the equator, one degree of latitude is 111319.5 m
    private static final LatLng HOME = new LatLng(0, 0);

    private final TimeZone defaultTimeZone = TimeZone.getDefault();
    private final DatabaseReference root = FirebaseDatabase.getInstance().getReference();

    @Before
    public void setUp() {
        root.removeValue();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+01:00"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(defaultTimeZone);
    }

    private static FireBaseHandler handler(GoogleMap map, LatLng location) {
        FireBaseHandler handler = new FireBaseHandler(new MarkerNotificationManager(RuntimeEnvironment.getApplication()));
        if (location != null) {
            handler.setLastKnowLocation(location);
        }
        handler.setmMap(map);
        return handler;
    }

    private void put(String list, String key, Object value) {
        root.child(list).child(key).setValue(value);
    }

    private static String entry(long ageInMinutes, double lat, double lng) {
        return (System.currentTimeMillis() - ageInMinutes * 60000) + ";" + lat + ";" + lng;
    }

    /** The list's children now, in the database's order. */
    private Map<String, Object> children(String list) {
        final Map<String, Object> children = new LinkedHashMap<>();
        root.child(list).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                children.put(dataSnapshot.getKey(), dataSnapshot.getValue());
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
        return new LinkedHashMap<>(children);
    }

    private static List<String> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> texts = new ArrayList<>();
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            texts.add(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
        return texts;
    }

    @Test
    public void reportsReachAnotherClientAsMarkersWithTheirIcons() {
        GoogleMap reporterMap = new GoogleMap();
        GoogleMap otherMap = new GoogleMap();
        FireBaseHandler reporter = handler(reporterMap, new LatLng(48.137, 11.575));
        handler(otherMap, new LatLng(48.14, 11.58));

        reporter.addNoticeMarkerOnFireBase();
        reporter.addWarningMarkerOnFireBase();

        List<Marker> markers = otherMap.getMarkers();
        assertEquals(2, markers.size());
        assertEquals(R.drawable.icon_notice_marker, markers.get(0).getIcon().getResourceId());
        assertEquals(R.drawable.icon_warning_marker, markers.get(1).getIcon().getResourceId());
        for (Marker marker : markers) {
            assertEquals(48.137, marker.getPosition().latitude, 0);
            assertEquals(11.575, marker.getPosition().longitude, 0);
            assertTrue(marker.getAlpha() > 0.99f);
        }
        assertEquals(2, reporterMap.getMarkers().size());
    }

    @Test
    public void expiredEntriesAreDeletedOnLoadAndOnRefresh() throws InterruptedException {
        put(NOTICES, "1", entry(121, 0, 0));
        put(WARNINGS, "1", entry(121, 0, 0));
        // expires 1.5 seconds from now
        put(WARNINGS, "2", (System.currentTimeMillis() - 120 * 60000 + 1500) + ";0;0");
        GoogleMap map = new GoogleMap();
        FireBaseHandler handler = handler(map, null);

        assertTrue(children(NOTICES).isEmpty());
        assertEquals(1, map.getMarkers().size());
        assertTrue(children(WARNINGS).containsKey("2"));

        Thread.sleep(1600);
        handler.setLastKnowLocation(HOME);

        assertTrue(map.getMarkers().isEmpty());
        assertTrue(children(WARNINGS).isEmpty());
    }

    @Test
    public void onlyMarkersWithin3000mShowAndNotify() {
        put(NOTICES, "1", entry(0, 0.02, 0));
        put(WARNINGS, "1", entry(0, 0.028, 0));
        GoogleMap map = new GoogleMap();
        handler(map, HOME);

        assertTrue(map.getMarkers().get(0).getAlpha() > 0.99f);
        assertEquals(0, map.getMarkers().get(1).getAlpha(), 0);
        assertEquals(List.of("A notice was reported nearby"), notifications());
    }

    @Test
    public void refreshOnFirstFixAndEach500mHidesMarkersBeyond4500m() {
        put(NOTICES, "1", entry(60, 0.01, 0));
        put(WARNINGS, "1", entry(0, 0.043, 0));
        GoogleMap map = new GoogleMap();
        FireBaseHandler handler = handler(map, null);
        Marker notice = map.getMarkers().get(0);
        Marker warning = map.getMarkers().get(1);
        assertEquals(0, notice.getAlpha(), 0);

        handler.setLastKnowLocation(HOME);
        assertEquals(0.65f, notice.getAlpha(), 0.001f);
        assertEquals(0, warning.getAlpha(), 0);
        assertEquals(List.of("A notice was reported nearby"), notifications());

        // 445 m on: the warning is within 4500 m now, but no refresh is due
        handler.setLastKnowLocation(new LatLng(0.004, 0));
        assertEquals(0, warning.getAlpha(), 0);

        handler.setLastKnowLocation(new LatLng(0.0045, 0));
        assertTrue(warning.getAlpha() > 0.99f);
        assertEquals(2, notifications().size());
    }

    @Test
    public void malformedEntriesAddNothing() {
        put(NOTICES, "1", "1;2");
        put(NOTICES, "2", "now;0;0");
        put(NOTICES, "3", 5L);
        put(NOTICES, "four", entry(0, 0, 0));
        GoogleMap map = new GoogleMap();
        handler(map, HOME);

        assertTrue(map.getMarkers().isEmpty());
    }

    @Test
    public void newReportsGoUnderTheLastNumericKeyPlusOne() {
        put(NOTICES, "10", entry(0, 0, 0));
        put(NOTICES, "9", entry(0, 0, 0));
        put(NOTICES, "key", entry(0, 0, 0));
        FireBaseHandler handler = handler(new GoogleMap(), HOME);

        handler.addNoticeMarkerOnFireBase();

        assertEquals(List.of("9", "10", "11", "key"), new ArrayList<>(children(NOTICES).keySet()));
    }

    @Test
    public void listsAreKeptPerRawUtcOffsetInWholeHours() {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-03:30"));
        handler(new GoogleMap(), HOME).addWarningMarkerOnFireBase();

        assertEquals(1, children("warning_list_key_-3_hours").size());
    }
}
