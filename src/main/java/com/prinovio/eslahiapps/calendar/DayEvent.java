package com.prinovio.eslahiapps.calendar;

/**
 * An occasion falling on the same Persian month and day every year.
 */
public class DayEvent {
    private final int month;
    private final int day;
    private final String title;

    public DayEvent(int month, int day, String title) {
        this.month = month;
        this.day = day;
        this.title = title;
    }

    /**
     * The year is ignored, so an event on 1/1 matches 1 Farvardin of every year.
     */
    public boolean isOn(DataStore date) {
        return date.getMonth() == month && date.getDay() == day;
    }

    public String getTitle() {
        return title;
    }
}
