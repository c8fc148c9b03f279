/*
 * Tests FireBaseHandler. Each test seeds the notice list and the warning list with entries of the
 * form millis;lat;lng, builds a handler with a map, a last fix or both, and checks the markers,
 * their alpha, the stored entries and the posted notifications. The cases cover expiry at 120
 * minutes, a 3000 m notify radius, a 4500 m visibility radius refreshed on the first fix and then
 * every 500 m, malformed entries, the key chosen for a new report and list names per UTC offset.
 * The default time zone is set to GMT+01:00 for each test and restored afterwards.
 */
package com.welrilia.policeradarapp.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.welrilia.policeradarapp.manager.MarkerNotificationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class FireBaseHandlerTest {
    /**
     * List names end in the whole-hour UTC offset; setUp sets the offset to +1, so these names
     * match.
     */
    private static final String NOTICES = "notice_list_key_1_hours";
    private static final String WARNINGS = "warning_list_key_1_hours";
    // along the equator, one degree of latitude is 111319.5 m
    private static final LatLng HOME = new LatLng(0, 0);

    /**
     * Saved when the instance is built so tearDown can restore it; JUnit builds a new instance for
     * each test, so each one saves the zone as it was before that test.
     */
    private final TimeZone defaultTimeZone = TimeZone.getDefault();
    private final DatabaseReference root = FirebaseDatabase.getInstance().getReference();

    @Before
    public void setUp() {
        // Empties the whole tree, so entries from the previous test do not load into this one.
        root.removeValue();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+01:00"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(defaultTimeZone);
    }

    private static FireBaseHandler handler(GoogleMap map, LatLng location) {
        // The location is set before the map, so a test that passes both already has the fix in
        // place when setmMap runs.
        FireBaseHandler handler = new FireBaseHandler(new MarkerNotificationManager(RuntimeEnvironment.getApplication()));
        if (location != null) {
            handler.setLastKnowLocation(location);
        }
        if (map != null) {
            handler.setmMap(map);
        }
        return handler;
    }

    private void put(String list, String key, Object value) {
        root.child(list).child(key).setValue(value);
    }

    private static String entry(long ageInMinutes, double lat, double lng) {
        // The entry is the report time in epoch millis, then lat and lng, joined by semicolons;
        // for example, ageInMinutes 121 puts the time 7,260,000 ms before now.
        return (System.currentTimeMillis() - ageInMinutes * 60000) + ";" + lat + ";" + lng;
    }

    /** The entry's value now, or null. */
    private Object value(String list, String key) {
        // The transaction reads and then aborts, so the value is returned without being written
        // back. The array holds the value because the handler runs before runTransaction returns.
        final Object[] value = new Object[1];
        root.child(list).child(key).runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                value[0] = mutableData.getValue();
                return Transaction.abort();
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
            }
        });
        return value[0];
    }

    private static List<String> notifications() {
        List<String> texts = new ArrayList<>();
        for (Notification notification : shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            texts.add(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
        return texts;
    }

    @Test
    public void expiredEntriesAreDeletedOnLoadAndOnRefresh() throws InterruptedException {
        // These two are 121 minutes old, past the 120-minute limit the test expects, so both are
        // deleted when the lists load.
        put(NOTICES, "1", entry(121, 0, 0));
        put(WARNINGS, "1", entry(121, 0, 0));
        // expires 1.5 seconds from now
        put(WARNINGS, "2", (System.currentTimeMillis() - 120 * 60000 + 1500) + ";0;0");
        GoogleMap map = new GoogleMap();
        FireBaseHandler handler = handler(map, null);

        assertNull(value(NOTICES, "1"));
        // Only warning 2 is left on the map, and it is still stored.
        assertEquals(1, map.getMarkers().size());
        assertNotNull(value(WARNINGS, "2"));

        // 1.6 s passes the 1.5 s margin, and the fix that follows triggers a refresh that drops
        // the now expired marker and its entry.
        Thread.sleep(1600);
        handler.setLastKnowLocation(HOME);

        assertTrue(map.getMarkers().isEmpty());
        assertNull(value(WARNINGS, "2"));
    }

    @Test
    public void onlyMarkersWithin3000mShowAndNotify() {
        // At the equator 0.02 degrees of latitude is 2226 m, inside 3000 m, so the notice shows
        // and notifies. 0.028 degrees is 3117 m, outside that radius, so the warning gets alpha 0
        // and no notification.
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
        // The notice is 1113 m from HOME and 60 minutes old; the warning is 4787 m away and new.
        put(NOTICES, "1", entry(60, 0.01, 0));
        put(WARNINGS, "1", entry(0, 0.043, 0));
        GoogleMap map = new GoogleMap();
        FireBaseHandler handler = handler(map, null);
        Marker notice = map.getMarkers().get(0);
        Marker warning = map.getMarkers().get(1);
        // With no fix yet, the loaded notice stays at alpha 0.
        assertEquals(0, notice.getAlpha(), 0);

        handler.setLastKnowLocation(HOME);
        // The test expects alpha 0.65 for the 60-minute-old notice, below the near 1 that new
        // entries get.
        assertEquals(0.65f, notice.getAlpha(), 0.001f);
        assertEquals(0, warning.getAlpha(), 0);
        assertEquals(List.of("A notice was reported nearby"), notifications());

        // 445 m on: the warning is within 4500 m now, but no refresh is due
        handler.setLastKnowLocation(new LatLng(0.004, 0));
        assertEquals(0, warning.getAlpha(), 0);

        // 0.0045 degrees is 501 m from HOME, where the last refresh ran, which is past 500 m. This
        // fix therefore refreshes, and the warning, now 4286 m away, shows.
        handler.setLastKnowLocation(new LatLng(0.0045, 0));
        assertTrue(warning.getAlpha() > 0.99f);
        assertEquals(2, notifications().size());
    }

    @Test
    public void malformedEntriesAddNothing() {
        // Each entry is bad in its own way: two fields instead of three, a time that is not a
        // number, a value that is not a string, and a key that is not a number even though its
        // text is valid.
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
        // 11 and 9 are numeric keys and sort by value, with "key" after them; the new report is
        // expected at 12, one past the largest numeric key.
        put(NOTICES, "11", entry(0, 0, 0));
        put(NOTICES, "9", entry(0, 0, 0));
        put(NOTICES, "key", entry(0, 0, 0));
        FireBaseHandler handler = handler(new GoogleMap(), HOME);

        handler.addNoticeMarkerOnFireBase();

        // string order would put it at 10
        assertNotNull(value(NOTICES, "12"));
    }

    @Test
    public void aReportSentBeforeTheListLoadsTakesTheNextFreeKey() {
        // Slot 1 is filled before any list loads, and no map is given; the reports must land at 2
        // without overwriting slot 1.
        put(NOTICES, "1", "taken");
        put(WARNINGS, "1", "taken");
        FireBaseHandler handler = handler(null, HOME);

        handler.addNoticeMarkerOnFireBase();
        handler.addWarningMarkerOnFireBase();

        for (String list : List.of(NOTICES, WARNINGS)) {
            assertEquals("taken", value(list, "1"));
            assertNotNull(value(list, "2"));
        }
    }

    @Test
    public void listsAreKeptPerRawUtcOffsetInWholeHours() {
        // GMT-03:30 has a raw offset of -3.5 hours, and the expected name ends in -3, so the
        // fraction is dropped toward zero; the first report in the empty list gets key 1.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-03:30"));
        handler(new GoogleMap(), HOME).addWarningMarkerOnFireBase();

        assertNotNull(value("warning_list_key_-3_hours", "1"));
    }
}
