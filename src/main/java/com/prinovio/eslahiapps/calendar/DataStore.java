/*
 * Holds a validated Persian date whose fields are fixed once the constructor returns. A year of 0,
 * a month outside 1–12 or a day beyond the month's length throws before any field is set. Leap
 * years are decided from DateConverter's Julian day counts.
 */
package com.prinovio.eslahiapps.calendar;

/**
 * Persian (Solar Hijri) date. Months 1 to 6 have 31 days, 7 to 11 have 30, and 12 has 29, or 30
 * in a leap year.
 */
public class DataStore extends AbstractDate {
    /**
     * Index 0 is empty so a month number indexes its name directly.
     */
    private static final String[] monthNames = {"", "فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور", "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"};
    private final int year;
    private final int month;
    private final int day;

    public DataStore(int year, int month, int day) {
        if (year == 0) {
            throw new InvalidYearException("Year 0 is invalid!");
        }
        if (month < 1 || month > 12) {
            throw new InvalidMonthException("month " + month + " is out of range!");
        }
        // Only month 12 needs isLeapYear, which costs two Julian-day conversions; other months
        // take their fixed length.
        int length = month <= 6 ? 31 : month <= 11 ? 30 : isLeapYear(year) ? 30 : 29;
        if (day < 1 || day > length) {
            throw new InvalidDayException("day " + day + " is out of range!");
        }
        this.year = year;
        this.month = month;
        this.day = day;
    }

    // A leap year is 366 days from its 1 Farvardin to the next one.
    private static boolean isLeapYear(int year) {
        return DateConverter.persianYmdToJulianDay(year + 1, 1, 1) - DateConverter.persianYmdToJulianDay(year, 1, 1) == 366;
    }

    @Override
    public String[] getMonthNames() {
        return monthNames;
    }

    @Override
    public int getYear() {
        return year;
    }

    @Override
    public int getMonth() {
        return month;
    }

    @Override
    public String getMonthName() {
        return monthNames[month];
    }

    @Override
    public int getDay() {
        return day;
    }
}
