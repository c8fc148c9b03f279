package com.welrilia.policeradarapp.utils;

import com.google.android.gms.maps.model.LatLng;

import java.util.Calendar;

/**
 * This class contains few static methods using for geographical measuring.
 */
public class Measure {

    private static final double EARTH_DIAMETER_IN_METERS = 12756274;
    private static final double DEGREES_TO_RADIANS = Math.PI / 180;

    /**
     *
     * @param loc1 first geographical point
     * @param loc2 second geographical point
     * @return The distance between loc1 and loc2 coordinates (in meters).
     */
    public static double distance(
            final LatLng loc1, final LatLng loc2) {

        // Uses hav(x) = (1 − cos x)/2, so this is hav(Δlat) + cos lat1·cos lat2·hav(Δlon).
        final double haversin = 0.5
                - Math.cos((loc2.latitude - loc1.latitude) * DEGREES_TO_RADIANS) /2
                + Math.cos(loc1.latitude * DEGREES_TO_RADIANS)
                * Math.cos(loc2.latitude * DEGREES_TO_RADIANS)
                * (1.0 - Math.cos((loc2.longitude - loc1.longitude) * DEGREES_TO_RADIANS)) /2;
        // Diameter is 2R, so this is the haversine distance 2R·asin(√h).
        return EARTH_DIAMETER_IN_METERS * Math.asin(Math.sqrt(haversin));
    }

    /**
     * Calculates alpha parameter for the markers.
     * @param markerRemoveTime is marker removing time.
     * @return alpha parameter.
     */
    public static float alpha(final Calendar markerRemoveTime) {

        final float timeLeftInMin = (markerRemoveTime.getTimeInMillis() - Calendar.getInstance()
                .getTimeInMillis()) / (1000.0f * 60.0f);
        // Fades linearly from 1.0 with 120 minutes left to 0.3 at removal time; 60 minutes left
        // gives 0.65. Past removal, alpha drops below 0.3.
        return 0.3f + 0.7f * timeLeftInMin / Utils.MARKER_LIFE_TIME_IN_MINUTES;
    }
}
