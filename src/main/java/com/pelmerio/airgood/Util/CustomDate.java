package com.pelmerio.airgood.Util;

import android.content.Context;

import com.pelmerio.airgood.R;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Custom date class that extends {@link Date} and some utility functions for working with dates.
 */
public class CustomDate extends Date {

    /**
     * The value is epoch milliseconds, as for Date.
     */
    public CustomDate(long date)
    {
        super(date);
    }

    public CustomDate() { super(); }

    /**
     * Gets a {@link Date} representing the start of the day of this {@link CustomDate}
     *
     * @return Date pointing to the start of this days
     */
    public Date getStartOfDay()
    {
        // All boundary methods work in the device's default time zone and calendar.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(this.getTime());
        calendar.set(Calendar.MILLISECOND, Calendar.getInstance().getActualMinimum(Calendar.MILLISECOND));
        calendar.set(Calendar.SECOND, Calendar.getInstance().getActualMinimum(Calendar.SECOND));
        calendar.set(Calendar.MINUTE, Calendar.getInstance().getActualMinimum(Calendar.MINUTE));
        calendar.set(Calendar.HOUR_OF_DAY, Calendar.getInstance().getActualMinimum(Calendar.HOUR_OF_DAY));
        return calendar.getTime();
    }

    /**
     * Gets a {@link Date} representing the end of the day of this {@link CustomDate}
     *
     * @return Date pointing to the end of this days
     */
    public Date getEndOfDay()
    {
        // Gives 23:59:59.999 local time of the same day.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(this.getTime());
        calendar.set(Calendar.MILLISECOND, Calendar.getInstance().getActualMaximum(Calendar.MILLISECOND));
        calendar.set(Calendar.SECOND, Calendar.getInstance().getActualMaximum(Calendar.SECOND));
        calendar.set(Calendar.MINUTE, Calendar.getInstance().getActualMaximum(Calendar.MINUTE));
        calendar.set(Calendar.HOUR_OF_DAY, Calendar.getInstance().getActualMaximum(Calendar.HOUR_OF_DAY));
        return calendar.getTime();
    }

    /**
     * Gets a {@link Date} representing the start of the week of this {@link CustomDate}
     *
     * @return Date pointing to the start of this week
     */
    public Date getStartOfWeek()
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(this.getTime());
        // Weeks start on Monday regardless of locale. Setting DAY_OF_WEEK afterwards resolves to
        // the Monday of the same Monday-to-Sunday week.
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.set(Calendar.MILLISECOND, Calendar.getInstance().getActualMinimum(Calendar.MILLISECOND));
        calendar.set(Calendar.SECOND, Calendar.getInstance().getActualMinimum(Calendar.SECOND));
        calendar.set(Calendar.MINUTE, Calendar.getInstance().getActualMinimum(Calendar.MINUTE));
        calendar.set(Calendar.HOUR_OF_DAY, Calendar.getInstance().getActualMinimum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        return calendar.getTime();
    }

    /**
     * Gets a {@link Date} representing the end of the week of this {@link CustomDate}
     *
     * @return Date pointing to the end of this week
     */
    public Date getEndOfWeek()
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(this.getTime());
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.set(Calendar.MILLISECOND, Calendar.getInstance().getActualMaximum(Calendar.MILLISECOND));
        calendar.set(Calendar.SECOND, Calendar.getInstance().getActualMaximum(Calendar.SECOND));
        calendar.set(Calendar.MINUTE, Calendar.getInstance().getActualMaximum(Calendar.MINUTE));
        calendar.set(Calendar.HOUR_OF_DAY, Calendar.getInstance().getActualMaximum(Calendar.HOUR_OF_DAY));
        // Calendar.MONDAY is 2, so this sets 8, one past SATURDAY (7). The lenient Calendar
        // carries it to the following day, the Sunday ending the Monday-based week.
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek() + 6);
        return calendar.getTime();
    }

    /**
     * Gets a {@link Date} representing the start of the month of this {@link CustomDate}
     *
     * @return Date pointing to the start of this month
     */
    public Date getStartOfMonth()
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(this.getTime());
        calendar.set(Calendar.MILLISECOND, Calendar.getInstance().getActualMinimum(Calendar.MILLISECOND));
        calendar.set(Calendar.SECOND, Calendar.getInstance().getActualMinimum(Calendar.SECOND));
        calendar.set(Calendar.MINUTE, Calendar.getInstance().getActualMinimum(Calendar.MINUTE));
        calendar.set(Calendar.HOUR_OF_DAY, Calendar.getInstance().getActualMinimum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.DAY_OF_MONTH, Calendar.getInstance().getActualMinimum(Calendar.DAY_OF_MONTH));
        return calendar.getTime();
    }

    /**
     * Gets a {@link Date} representing the end of the month of this {@link CustomDate}
     *
     * @return Date pointing to the end of this month
     */
    public Date getEndOfMonth()
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(this.getTime());
        calendar.set(Calendar.MILLISECOND, Calendar.getInstance().getActualMaximum(Calendar.MILLISECOND));
        calendar.set(Calendar.SECOND, Calendar.getInstance().getActualMaximum(Calendar.SECOND));
        calendar.set(Calendar.MINUTE, Calendar.getInstance().getActualMaximum(Calendar.MINUTE));
        calendar.set(Calendar.HOUR_OF_DAY, Calendar.getInstance().getActualMaximum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return calendar.getTime();
    }

    /**
     * Gets the {@link Date} in UTC.
     *
     * @return Date pointing to the UTC date
     */
    public Date getUtc()
    {
        try
        {
            // The time is formatted in UTC but parsed back in the default zone, with the literal Z
            // ignored. In UTC+2, 14:00 local becomes "12:00Z", which is read as 12:00 local, two
            // hours earlier. Milliseconds are dropped. Any parse failure returns the current time.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            String utcDate = formatter.format(this.getTime());

            SimpleDateFormat toDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            Date date = toDateFormat.parse(utcDate);
            return new Date(date.getTime());
        } catch (Exception e)
        {
            return new Date();
        }
    }

    /**
     * Pulls of 1 hour.
     *
     * @return CustomDate where one hour was pulled off.
     */
    public CustomDate pullHourOff()
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime((CustomDate) this.clone());
        // At hour 0 this sets -1, and leniency rolls into the previous day, e.g. 00:30 becomes
        // 23:30 the day before.
        calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY) - 1);
        return new CustomDate(calendar.getTime().getTime());
    }

    /**
     * Pulls off 1 day.
     *
     * @return CustomDate where one day was pulled off.
     */
    public CustomDate pullDayOff()
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime((CustomDate) this.clone());
        // On January 1 this sets day 0, which rolls back to December 31 of the previous year.
        calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) - 1);
        return new CustomDate(calendar.getTime().getTime());
    }

    /**
     * Pull off a certain amount of days.
     *
     * @param daysToPull how many days to pull off
     * @return CustomDate where the days where pulled off.
     */
    public CustomDate pullDaysOff(int daysToPull)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime((CustomDate) this.clone());
        // A negative daysToPull moves the date forward.
        calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) - daysToPull);
        return new CustomDate(calendar.getTime().getTime());
    }

    /**
     * Adds one hour.
     *
     * @return CustomDate where one hour was added.
     */
    public CustomDate addHour()
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime((CustomDate) this.clone());
        calendar.add(Calendar.HOUR_OF_DAY, 1);
        return new CustomDate(calendar.getTime().getTime());
    }

    /**
     * Adds a certain amount of hours.
     *
     * @param hoursToAdd the amount of hours to add
     * @return CustomDate where x hours was added, where x was the value that was passed.
     */
    public CustomDate addHour(int hoursToAdd)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime((CustomDate) this.clone());
        calendar.add(Calendar.HOUR_OF_DAY, hoursToAdd);
        return new CustomDate(calendar.getTime().getTime());
    }

    /**
     * Adds one day.
     *
     * @return CustomDate where one day was added.
     */
    public CustomDate addDay()
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime((CustomDate) this.clone());
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        return new CustomDate(calendar.getTime().getTime());
    }

    /**
     * Pulls off one week.
     *
     * @return CustomDate where one week was pulled off.
     */
    public CustomDate pullWeekOff()
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime((CustomDate) this.clone());
        calendar.add(Calendar.WEEK_OF_YEAR, -1);
        return new CustomDate(calendar.getTime().getTime());
    }

    /**
     * Adds one week.
     *
     * @return CustomDate where one week was added.
     */
    public CustomDate addWeek()
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime((CustomDate) this.clone());
        calendar.add(Calendar.WEEK_OF_YEAR, 1);
        return new CustomDate(calendar.getTime().getTime());
    }

    /**
     * Pulls off one month.
     *
     * @return CustomDate where one month has been pulled off.
     */
    public CustomDate pullMonthOff()
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime((CustomDate) this.clone());
        // add clamps the day, so March 31 becomes the last day of February; January goes back to
        // December of the previous year.
        calendar.add(Calendar.MONTH, -1);
        return new CustomDate(calendar.getTime().getTime());
    }

    /**
     * Adds one month.
     *
     * @return CustomDate where one month was added.
     */
    public CustomDate addMonth()
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime((CustomDate) this.clone());
        // add clamps the day, so January 31 becomes the last day of February.
        calendar.add(Calendar.MONTH, 1);
        return new CustomDate(calendar.getTime().getTime());
    }

    /**
     * Moves the minutes forward to the next full hour if they are 30 or more; otherwise the date is unchanged.
     *
     * @return the resulting CustomDate
     */
    public CustomDate getFullHour()
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime((CustomDate) this.clone());
        // Minutes 30 and above round up and seconds are kept, so 10:45:20 becomes 11:00:20. Below
        // 30 nothing changes: 10:29 stays 10:29.
        if (calendar.get(Calendar.MINUTE) >= 30)
        {
            calendar.add(Calendar.MINUTE, 60 - calendar.get(Calendar.MINUTE));
        }
        return new CustomDate(calendar.getTime().getTime());
    }

    /**
     * Returns the hour of the day.
     *
     * @param date the date instance to examine
     * @return the index of the hour
     */
    public static int getHourOfDay(Date date)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Returns the weekday.
     *
     * @param date the date instance to examine
     * @return the weekday as {@link Calendar#DAY_OF_WEEK} value
     */
    public static int getWeekDay(Date date)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.DAY_OF_WEEK);
    }


    /**
     * Returns the day of the month.
     *
     * @param date the date instance to examine
     * @return the day of the month
     */
    public static int getDayInMonth(Date date)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Returns the month index of the date.
     *
     * @param date the date instance to examine
     * @return the zero-based index of the month
     */
    public static int getMonthOfYear(Date date)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Zero-based: January is 0 and December is 11.
        return calendar.get(Calendar.MONTH);
    }

    /**
     * Returns the short weekday name without its last character.
     *
     * @param dayofweek the weekday index; the name at index dayofweek + 1 of the short weekdays is used
     * @return the string version of the weekday
     */
    public static String getDayStringShort(int dayofweek)
    {
        // The short weekday array runs from SUNDAY (1) to SATURDAY (7), so dayofweek must be 0 to
        // 6 and 0 gives Sunday. A value of 7 throws ArrayIndexOutOfBoundsException.
        String shortDay = new DateFormatSymbols().getShortWeekdays()[dayofweek + 1];
        return shortDay.substring(0, shortDay.length() - 1);
    }

    /**
     * Gets returns the string representing the long version of the weekday.
     *
     * @param dayofweek the index to pass - Calendar.MONDAY for example.
     * @return the string version of the weekday
     */
    public static String getDayStringLong(int dayofweek)
    {
        // Expects a Calendar.DAY_OF_WEEK value from 1 (SUNDAY) to 7 (SATURDAY).
        return new DateFormatSymbols().getWeekdays()[dayofweek];
    }

    /**
     * Gets a short date in the form "weekday, dd.MM.".
     *
     * @param date the date.
     * @return short string representing the date
     */
    public static String getShortDate(Date date)
    {
        // Weekday names and the date format follow the default locale and time zone; no year is
        // shown.
        return getDayStringLong(getWeekDay(date)) + ", " + new SimpleDateFormat("dd.MM.").format(date);
    }

    /**
     * Gets the calendar week string of the date.
     *
     * @param context the context the method was called in.
     * @param date    the date to use.
     * @return the string representing the calendar week
     */
    public static String getCalendarWeek(Context context, Date date)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Week 1 is the first full week of the year. January days before it get the last week
        // number of the previous year, 52 or 53.
        calendar.setMinimalDaysInFirstWeek(7);
        return context.getString(R.string.calendar_week, String.valueOf(calendar.get(Calendar.WEEK_OF_YEAR)));
    }

    public static String getCalendarMonth(Date date)
    {
        // Gives the abbreviated month name in the default locale.
        return new SimpleDateFormat("MMM").format(date);
    }

}
