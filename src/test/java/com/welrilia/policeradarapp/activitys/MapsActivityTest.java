/*
 * Drives MapsActivity under Robolectric through its location chain. With the permission granted,
 * the report buttons stay disabled until a simulated fix, and then put a notice marker and a
 * warning marker at it. Without the permission, the activity asks for it and starts GPS updates
 * only once the grant comes back. With GPS off, it opens the location settings. setUp empties the
 * whole database first, so entries from an earlier test do not reach the map.
 */
package com.welrilia.policeradarapp.activitys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.database.FirebaseDatabase;
import com.welrilia.policeradarapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * This is the shadow of the application's location manager, the same one the activity gets
     * through getSystemService, so the requests the activity registers show up here.
     */
    private final ShadowLocationManager locationManager =
            shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE));

    @Before
    public void setUp() {
        FirebaseDatabase.getInstance().getReference().removeValue();
    }

    private static List<Marker> markers(MapsActivity activity) {
        // A one-element array lets the lambda store the map. It is read right after getMapAsync,
        // so this helper relies on the callback running before getMapAsync returns.
        final GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(googleMap -> map[0] = googleMap);
        return map[0].getMarkers();
    }

    @Test
    public void reportButtonsWaitForTheFirstFixThenPutMarkersAtIt() {
        // Granted before the activity is built, so onCreate goes past the permission step.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
        assertFalse(activity.findViewById(R.id.maps_notice).isEnabled());
        assertFalse(activity.findViewById(R.id.maps_warning).isEnabled());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.137);
        fix.setLongitude(11.575);
        locationManager.simulateLocation(fix);
        // Runs the main looper so the simulated fix reaches onLocationChanged and the buttons are
        // enabled before the clicks.
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.maps_notice).performClick();
        activity.findViewById(R.id.maps_warning).performClick();

        List<Marker> markers = markers(activity);
        // Two clicks give two markers, the notice first; the second marker sits at the simulated
        // fix.
        assertEquals(2, markers.size());
        assertEquals(R.drawable.icon_notice_marker, markers.get(0).getIcon().getResourceId());
        assertEquals(R.drawable.icon_warning_marker, markers.get(1).getIcon().getResourceId());
        assertEquals(48.137, markers.get(1).getPosition().latitude, 0);
        assertEquals(11.575, markers.get(1).getPosition().longitude, 0);
    }

    @Test
    public void locationPermissionIsAskedForAndGrantingStartsUpdates() {
        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The test expects 0 for Utils.MY_PERMISSIONS_REQUEST_CODE; the call below passes the same
        // literal.
        assertEquals(0, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        // No GPS request yet, because the chain stopped at the permission step.
        assertTrue(locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

        // The grant must also be set on the application, because requestLocationUpdates calls
        // checkSelfPermission again and the result array alone does not pass that check.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(0, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        // Exactly one request after the grant: the chain went past both checks and registered the
        // listener.
        assertEquals(1, locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).size());
    }

    @Test
    public void gpsOffOpensTheLocationSettings() {
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // GPS is disabled before the activity is built, so onCreate takes the settings branch.
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class).setup().get();

        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        // The test expects 0 for Utils.ACTIVITY_LOCATION_SETTINGS_RESULT_CODE as well.
        assertEquals(0, settings.requestCode);
    }
}
