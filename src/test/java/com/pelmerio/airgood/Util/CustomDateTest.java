/*
 * Checks that stepping the history back one week with CustomDate.pullWeekOff moves exactly seven
 * days when it starts from the last day of the year.
 */
package com.pelmerio.airgood.Util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The week paging of the history (job 7) across the turn of the year.
 */
public class CustomDateTest {

    /**
     * The month is a zero-based Calendar constant such as Calendar.DECEMBER, and the time is fixed
     * at 12:00 local, so a one-hour clock shift during the step still leaves each value on its own
     * day.
     */
    private static long at(int year, int month, int day) {
        return new GregorianCalendar(year, month, day, 12, 0).getTimeInMillis();
    }

    @Test
    public void aWeekBackFromTheYearsLastDaysIsSevenDays() {
        // 31 December 2024 lies in week 1 of 2025
        assertEquals(at(2024, Calendar.DECEMBER, 24), new CustomDate(at(2024, Calendar.DECEMBER, 31)).pullWeekOff().getTime());
    }
}
