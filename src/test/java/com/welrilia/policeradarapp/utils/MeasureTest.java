package com.welrilia.policeradarapp.utils;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

import java.util.Calendar;

public class MeasureTest {

    @Test
    public void distanceOfOneDegreeOnTheEquator() {
        assertEquals(111319.5, Measure.distance(new LatLng(0, 0), new LatLng(0, 1)), 0.1);
    }

    @Test
    public void alphaFadesFromOneToThreeTenthsOverTheLifeTime() {
        assertEquals(1.0f, Measure.alpha(minutesFromNow(120)), 0.001f);
        assertEquals(0.65f, Measure.alpha(minutesFromNow(60)), 0.001f);
        assertEquals(0.3f, Measure.alpha(minutesFromNow(0)), 0.001f);
    }

    private static Calendar minutesFromNow(int minutes) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, minutes);
        return calendar;
    }
}
