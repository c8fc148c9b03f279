/*
 * Runs one JUnit session under Robolectric that opens the app's launcher activity with fine
 * location already granted, then reads commands from standard input until the input ends. tap
 * clicks a view found by its resource id name and follows any activity it starts. location sends a
 * GPS fix through the simulated location manager. show prints the app's views, the map's markers
 * and the posted notifications. The field screen holds the activity that open built last, and
 * every command acts on it. main runs the session, prints failure traces to standard error and
 * exits with 0 on success, 1 otherwise.
 */
package com.welrilia.policeradarapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;

/**
 * The start: the app in Robolectric from its launcher activity, driven by lines on standard input.
 */
public class RunApp {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Session.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        private final Application application = RuntimeEnvironment.getApplication();
        private Activity screen;

        @Test
        public void run() throws Exception {
            // Granted before the launcher opens, so an activity that checks the permission in
            // onCreate finds it already granted.
            shadowOf(application).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
            open(application.getPackageManager().getLaunchIntentForPackage(application.getPackageName()));
            BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
            System.out.print("> ");
            // The prompt is printed in the loop's update step, so one appears after each command;
            // the loop ends when readLine returns null at the end of input.
            for (String line; (line = input.readLine()) != null; System.out.print("> ")) {
                // The line is trimmed and then split on runs of whitespace, so " tap  maps_notice
                // " gives two words; an empty line gives one empty word and falls through to the
                // error message.
                String[] words = line.trim().split("\\s+");
                try {
                    if (words.length == 2 && words[0].equals("tap")) {
                        tap(words[1]);
                    } else if (words.length == 3 && words[0].equals("location")) {
                        location(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
                    } else if (words.length == 1 && words[0].equals("show")) {
                        show();
                    } else {
                        System.out.println("error: say tap VIEW_ID, location LAT LNG or show");
                    }
                } catch (Exception e) {
                    // Any failure in a command, such as a number that does not parse or an unknown
                    // view, is printed and the loop goes on, so the session itself still passes.
                    System.out.println("error: " + e.getMessage());
                }
            }
            System.out.println();
        }

        private void open(Intent intent) throws Exception {
            // Loads the class named by the intent's component; asSubclass throws
            // ClassCastException if that class is not an Activity.
            Class<? extends Activity> activity =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // Robolectric's setup() runs create, start, post-create, resume and visible, so the
            // activity is resumed with its views in place before any command runs.
            screen = Robolectric.buildActivity(activity, intent).setup().get();
            System.out.println("screen: " + screen.getClass().getSimpleName());
        }

        private void tap(String name) throws Exception {
            // getIdentifier returns 0 for an unknown name, so the null check covers both an
            // unknown name and an id whose view is not on this screen.
            int id = screen.getResources().getIdentifier(name, "id", application.getPackageName());
            View view = id == 0 ? null : screen.findViewById(id);
            if (view == null) {
                throw new IllegalArgumentException("no view " + name + " on this screen");
            }
            // Unlike a plain performClick, checkedPerformClick throws if the view is not shown.
            shadowOf(view).checkedPerformClick();
            // Runs the tasks posted to the main looper, so the click's effects, such as a started
            // activity, are in place before they are read.
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity takes the intent off the recorded list, so the same start is
            // not followed twice; an implicit intent with no component leaves the session on this
            // screen.
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                open(next);
            } else {
                System.out.println("tapped " + name);
            }
        }

        private void location(double lat, double lng) {
            // the fake clock moves on, or the min time between updates drops the fix
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(lat);
            fix.setLongitude(lng);
            // Stamped with the clock that was just advanced, so each fix is at least one second
            // newer than the one before.
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
            // Delivers the fix to the listeners before the line is printed.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("location " + lat + ", " + lng);
        }

        private void show() {
            System.out.println("screen: " + screen.getClass().getSimpleName());
            showViews(screen.getWindow().getDecorView());
            // Looked up by the id that MapsActivity's layout uses; on any other screen it is
            // absent or not a MapFragment, and no markers are printed.
            Fragment fragment = screen.getFragmentManager().findFragmentById(R.id.map);
            if (fragment instanceof MapFragment) {
                ((MapFragment) fragment).getMapAsync(map -> {
                    for (Marker marker : map.getMarkers()) {
                        // Each marker prints the entry name of its icon resource, for example
                        // icon_notice_marker, then its position and its alpha with two decimals.
                        System.out.printf("marker %s at %s, %s alpha %.2f%n",
                                application.getResources().getResourceEntryName(marker.getIcon().getResourceId()),
                                marker.getPosition().latitude, marker.getPosition().longitude, marker.getAlpha());
                    }
                });
            }
            NotificationManager notifications =
                    (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
            for (Notification notification : shadowOf(notifications).getAllNotifications()) {
                System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }

        // the app's own views, that is those with an id of the app's resources
        private void showViews(View view) {
            // An app's own resource ids have the package byte 0x7f at the top, so the unsigned
            // shift by 24 yields 0x7f only for those ids.
            if (view.getId() != View.NO_ID && view.getId() >>> 24 == 0x7f) {
                System.out.println("view " + view.getResources().getResourceEntryName(view.getId())
                        + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "")
                        + (view.isEnabled() ? "" : " (disabled)"));
            }
            // Recurses depth first, so views print in layout order, each parent before its
            // children.
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    showViews(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
