/*
 * Holds shared constants for request codes, location-update thresholds, marker distance limits and
 * marker lifetime.
 */
package com.welrilia.policeradarapp.utils;

/**
 * This class contains some constants for the application.
 */
public class Utils {
    public final static int ACTIVITY_LOCATION_SETTINGS_RESULT_CODE = 0;
    public final static int MY_PERMISSIONS_REQUEST_CODE = 0;
    public final static long MIN_TIME_BW_UPDATES = 1;
    public final static long MIN_DISTANCE_CHANGE_FOR_UPDATES = 1; // 1 meter
    public final static double MIN_REFRESH_MARKER_DISTANCE_IN_METERS = 500;
    public final static double MARKER_VISIBLE_RADIUS_IN_METERS = 3000;
    /**
     * Measure.alpha divides minutes left by this, so 120 minutes left gives alpha 1.0 and zero
     * minutes left gives 0.3.
     */
    public final static int MARKER_LIFE_TIME_IN_MINUTES = 120;
}
