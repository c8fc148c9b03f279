/*
 * Shows the shared reports on a map and feeds GPS fixes to FireBaseHandler, which also receives
 * the map once it is ready. onCreate wires the two report buttons to the handler, keeps them
 * disabled, and starts the permission, GPS and update chain in requestLocationUpdates. A grant
 * from the permission dialog, or any return from the settings screen, runs that chain again until
 * updates are registered. Each fix is passed to the handler and enables both buttons, and
 * onDestroy unregisters the listener.
 */
package com.welrilia.policeradarapp.activitys;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.welrilia.policeradarapp.R;
import com.welrilia.policeradarapp.firebase.FireBaseHandler;
import com.welrilia.policeradarapp.manager.MarkerNotificationManager;
import com.welrilia.policeradarapp.utils.Utils;

/**
 * The map with the shared reports. The GPS fixes go to FireBaseHandler, and the two buttons report
 * a notice or a warning at the last fix.
 */
public class MapsActivity extends Activity implements OnMapReadyCallback, LocationListener {

    Button notice;
    Button warning;
    private FireBaseHandler fireBaseHandler;
    private LocationManager locationManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maps_activity);

        // One handler serves the whole activity: the map, the last fix and both button clicks all
        // go to this same instance, and its notification manager gets the activity as its context.
        fireBaseHandler = new FireBaseHandler(new MarkerNotificationManager(this));
        ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);

        // Report buttons: both need a known location, so they stay disabled until the first fix.
        notice = findViewById(R.id.maps_notice);
        notice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fireBaseHandler.addNoticeMarkerOnFireBase();
            }
        });
        warning = findViewById(R.id.maps_warning);
        warning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fireBaseHandler.addWarningMarkerOnFireBase();
            }
        });
        notice.setEnabled(false);
        warning.setEnabled(false);

        // The manager must be set before requestLocationUpdates, which reads it in its second and
        // third branches; the call comes last, so the buttons are already disabled before any fix
        // can arrive.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        requestLocationUpdates();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        fireBaseHandler.setmMap(googleMap);
    }

    // Asks for the permission first, then for GPS, then for the updates.
    private void requestLocationUpdates() {
        // Each pass does at most one step and then returns, and the result callbacks below call it
        // again. If the user comes back from the settings with GPS still off, onActivityResult
        // lands here again and the settings screen opens a second time.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    Utils.MY_PERMISSIONS_REQUEST_CODE);
        } else if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                    Utils.ACTIVITY_LOCATION_SETTINGS_RESULT_CODE);
        } else {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, Utils.MIN_TIME_BW_UPDATES,
                    Utils.MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // denied: the map stays without location
        if (requestCode == Utils.MY_PERMISSIONS_REQUEST_CODE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Starts the chain from the top: the permission check now passes, so the call goes on
            // to the GPS check.
            requestLocationUpdates();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked; whether GPS is now on is read again inside
        // requestLocationUpdates.
        if (requestCode == Utils.ACTIVITY_LOCATION_SETTINGS_RESULT_CODE) {
            requestLocationUpdates();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Replaces the handler's last known location on every fix, so the reports the buttons send
        // use the newest fix stored.
        fireBaseHandler.setLastKnowLocation(new LatLng(location.getLatitude(), location.getLongitude()));
        // Enabled on every fix, not only the first; nothing in this class disables them again.
        notice.setEnabled(true);
        warning.setEnabled(true);
    }

    // Called on devices before API 30, where these have no default.
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy, so the location manager keeps no reference to the
        // destroyed activity and sends it no more fixes.
        locationManager.removeUpdates(this);
        super.onDestroy();
    }
}
