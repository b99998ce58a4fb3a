/*
 * Holds a year, month and day, starting from today's date, with setters that reject out-of-range
 * values through unchecked exceptions. Each setter checks only against fields already stored, so
 * changes must follow an order that keeps every step valid. getDayOfWeek and isLeapYear derive
 * their answers from the stored fields.
 */
package com.prinovio.eslahiapps.calendar;

import java.util.Calendar;

public class CalendarDate extends AbstractDate {
    private int year;
    private int month;
    /**
     * Index 0 is blank, so a month number from 1 to 12 indexes the array directly.
     */
    private static final String[] monthNames = {"", "January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};
    /**
     * Index 0 is blank, so Calendar.DAY_OF_WEEK, which runs 1 to 7, indexes the array directly.
     */
    public static final String[] weekdayNames = {"", "یکشنبه", "دوشنبه", "سه شنبه", "چهارشنبه", "پنجشنبه", "جمعه", "شنبه"};
    /**
     * February holds 28 here; setDay and setMonth handle the leap case themselves.
     */
    private static final int[] daysInMonth = {0, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    private int day;

    public CalendarDate() {
        this(Calendar.getInstance());
    }

    /**
     * The year is set first so the leap test in setMonth and setDay sees the new year. For
     * example, a leap year with month 2 and day 29 passes, because day 1 survives setMonth(2) and
     * setDay then allows 29.
     */
    public CalendarDate(int year, int month, int day) {
        this();
        // today's day is not checked against the new month
        this.day = 1;

        setYear(year);
        setMonth(month);
        setDay(day);
    }

    public CalendarDate(Calendar c) {
        this.year = c.get(Calendar.YEAR);
        // Calendar.MONTH is 0-based, so 1 is added to store months as 1 to 12.
        this.month = c.get(Calendar.MONTH) + 1;
        this.day = c.get(Calendar.DATE);

    }

    /**
     * The check uses the month already stored; for example, with month 4, setDay(31) throws.
     */
    public void setDay(int day) {
        if (day < 1)
            throw new InvalidDayException("day " + day + " is out of range!");
        else {
            if (month != 2) {
                if (day > daysInMonth[month]) {
                    throw new InvalidDayException("day " + day + " is out of range!");
                } else {
                    this.day = day;
                }
            } else {
                if (month == 2)
                    if (isLeapYear() && day > 29) {
                        throw new InvalidDayException("day " + day + " is out of range!");
                    }
                if (month == 2 && !isLeapYear() && day > 28) {
                    throw new InvalidDayException("day " + day + " is out of range!");

                } else {
                    this.day = day;
                }
            }
        }
    }

    @Override
    public String[] getMonthNames() {
        return CalendarDate.monthNames;
    }

    @Override
    public int getYear() {
        return this.year;
    }

    public void setMonth(int month) {
        if (month < 1 || month > 12) {
            throw new InvalidMonthException("month " + month + " is out of range!");
        }
        // The stored day is checked against the new month; for example, day 31 with setMonth(4)
        // throws before the month changes.
        if (getDay() > (month == 2 && isLeapYear() ? 29 : daysInMonth[month]))
            throw new InvalidDayException("day " + getDay() + " is out of range!");
        this.month = month;
    }

    @Override
    public int getMonth() {
        return this.month;
    }

    public void setYear(int year) {
        // Only 0 is rejected; negative years are accepted.
        if (year == 0) {
            throw new InvalidYearException("Year 0 is invalid!");
        }

        this.year = year;
    }

    @Override
    public String getMonthName() {
        return CalendarDate.monthNames[getMonth()];
    }

    @Override
    public int getDay() {
        return this.day;
    }

    public int getDayOfWeek() {
        // Only year, month and date are replaced on a fresh Calendar. The result follows
        // Calendar.DAY_OF_WEEK, 1 for Sunday to 7 for Saturday.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, this.year);
        c.set(Calendar.MONTH, this.month - 1);
        c.set(Calendar.DATE, this.day);
        return (c.get(Calendar.DAY_OF_WEEK));
    }

    /**
     * 2000 is leap by the 400 rule, 1900 is not by the 100 rule, and 2024 is leap by the 4 rule.
     */
    public boolean isLeapYear() {
        if (this.year % 400 == 0) {
            return true;
        } else {
            if (this.year % 100 == 0) {
                return false;
            } else if (this.year % 4 == 0) {
                return true;
            } else {
                return false;
            }
        }
    }
}
