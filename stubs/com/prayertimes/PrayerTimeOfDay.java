// Stand-in for the prayer-time library's time of day (com.prayertimes): hour and minute in local time.
package com.prayertimes;

public class PrayerTimeOfDay {

    private final int hour;
    private final int minute;

    PrayerTimeOfDay(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }
}
