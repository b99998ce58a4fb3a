package com.prinovio.eslahiapps.calendar;

/**
 * A date of one calendar: year, 1-based month and day, with the calendar's month names.
 */
public abstract class AbstractDate {
    /**
     * Subclasses index this array by month number, so entry 0 is a placeholder.
     */
    public abstract String[] getMonthNames();

    public abstract int getYear();

    public abstract int getMonth();

    public abstract String getMonthName();

    public abstract int getDay();
}
