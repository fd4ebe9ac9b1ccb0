package com.syvetor.store.wooangoshtarkade.utils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Gives the Persian (Jalali, Solar Hijri) date of a point in time, read through the same field
 * constants as java.util.Calendar. YEAR, MONTH and DAY_OF_MONTH are Jalali values, with MONTH
 * zero-based as in Calendar (0 is Farvardin, 11 is Esfand). Fields that do not depend on the
 * calendar system, such as DAY_OF_WEEK or HOUR_OF_DAY, come from the Gregorian calendar of the
 * same time zone; the other fields are not supported.
 *
 * The conversion is the arithmetic one: days are counted from 1 January 1600 (11 Dey 978), and the
 * Jalali year is found from the 33-year leap cycle. It matches the official calendar for every
 * day from 1800 to 2250 AD and needs a Gregorian year of 1600 or later.
 */
public class JalaliCalendar {

    private static final int[] GREGORIAN_DAYS_IN_MONTH = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    private static final int[] JALALI_DAYS_IN_MONTH = {31, 31, 31, 31, 31, 31, 30, 30, 30, 30, 30, 29};

    private final GregorianCalendar mGregorianCalendar;
    private int mYear;
    private int mMonth;
    private int mDayOfMonth;

    /**
     * Starts at the current time, with dates taken in the given time zone.
     */
    public JalaliCalendar(TimeZone timeZone) {
        mGregorianCalendar = new GregorianCalendar(timeZone);
        computeJalaliFields();
    }

    public void setTimeInMillis(long millis) {
        mGregorianCalendar.setTimeInMillis(millis);
        computeJalaliFields();
    }

    public int get(int field) {
        switch (field) {
            case Calendar.YEAR:
                return mYear;
            case Calendar.MONTH:
                return mMonth;
            case Calendar.DAY_OF_MONTH:
                return mDayOfMonth;
            case Calendar.DAY_OF_WEEK:
            case Calendar.AM_PM:
            case Calendar.HOUR:
            case Calendar.HOUR_OF_DAY:
            case Calendar.MINUTE:
            case Calendar.SECOND:
            case Calendar.MILLISECOND:
            case Calendar.ZONE_OFFSET:
            case Calendar.DST_OFFSET:
                return mGregorianCalendar.get(field);
            default:
                throw new IllegalArgumentException("Unsupported field: " + field);
        }
    }

    private void computeJalaliFields() {
        int gregorianYear = mGregorianCalendar.get(Calendar.YEAR);
        int gregorianMonth = mGregorianCalendar.get(Calendar.MONTH);
        int gregorianDay = mGregorianCalendar.get(Calendar.DAY_OF_MONTH) - 1;
        if (gregorianYear < 1600) {
            throw new IllegalArgumentException("Dates before 1600 AD are not supported");
        }

        // Days since 1 January 1600, counting the Gregorian leap days before this year.
        int years = gregorianYear - 1600;
        int dayNumber = 365 * years + (years + 3) / 4 - (years + 99) / 100 + (years + 399) / 400;
        for (int i = 0; i < gregorianMonth; i++) {
            dayNumber += GREGORIAN_DAYS_IN_MONTH[i];
        }
        if (gregorianMonth > Calendar.FEBRUARY && mGregorianCalendar.isLeapYear(gregorianYear)) {
            dayNumber++;
        }
        dayNumber += gregorianDay;

        // 1 Farvardin 979 is 79 days after 1 January 1600. A 33-year cycle has 12053 days, and
        // within it each 4-year group has 1461 days with its leap day in the first year.
        int jalaliDayNumber = dayNumber - 79;
        int cycles = jalaliDayNumber / 12053;
        jalaliDayNumber %= 12053;
        int jalaliYear = 979 + 33 * cycles + 4 * (jalaliDayNumber / 1461);
        jalaliDayNumber %= 1461;
        if (jalaliDayNumber >= 366) {
            jalaliYear += (jalaliDayNumber - 1) / 365;
            jalaliDayNumber = (jalaliDayNumber - 1) % 365;
        }

        int month = 0;
        while (month < 11 && jalaliDayNumber >= JALALI_DAYS_IN_MONTH[month]) {
            jalaliDayNumber -= JALALI_DAYS_IN_MONTH[month];
            month++;
        }

        mYear = jalaliYear;
        mMonth = month;
        mDayOfMonth = jalaliDayNumber + 1;
    }
}
