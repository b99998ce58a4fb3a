/*
 * Loads one stored alarm from the shared preferences, reading keys that end with the given id, and
 * works out when it should next go off. A repeating alarm starts from today at its hour and
 * minute, moves to tomorrow if that moment has passed, then steps a day at a time to the first
 * weekday whose flag is set. An exact alarm takes its stored millisecond time as is. All of this
 * happens in the constructor, so the getters report the result as of construction.
 */
package com.prinovio.eslahiapps;

import java.util.Calendar;

public class AlarmFile {

    private String title = "";
    private int hour, minute;
    private boolean atExact = false;
    private long exactTime;
    private boolean saturday = false, sunday = false, monday = false, tuesday = false,
            wednesday = false, thursday = false, friday = false;

    private Calendar alarmTime;

    public AlarmFile(String id) {

        // A missing title reads as null and a missing hour or minute as 0.
        title = App.preferences.getString("title" + id, null);
        hour = App.preferences.getInt("hour" + id, 0);
        minute = App.preferences.getInt("minute" + id, 0);
        atExact = App.preferences.getBoolean("atExact" + id, false);
        exactTime = App.preferences.getLong("exactTime" + id, 0L);

        // Keys day0 to day6 hold Saturday through Friday, in that order.
        saturday = App.preferences.getBoolean("day0" + id, false);
        sunday = App.preferences.getBoolean("day1" + id, false);
        monday = App.preferences.getBoolean("day2" + id, false);
        tuesday = App.preferences.getBoolean("day3" + id, false);
        wednesday = App.preferences.getBoolean("day4" + id, false);
        thursday = App.preferences.getBoolean("day5" + id, false);
        friday = App.preferences.getBoolean("day6" + id, false);

        alarmTime = Calendar.getInstance();

        if (!atExact) {
            alarmTime.set(Calendar.HOUR_OF_DAY, hour);
            alarmTime.set(Calendar.MINUTE, minute);
            alarmTime.set(Calendar.SECOND, 0);

            // Example: built at 08:30 for an alarm at 07:00, today's time has passed, so the
            // weekday search starts from tomorrow at 07:00.
            if (alarmTime.before(Calendar.getInstance())) {

                alarmTime.add(Calendar.DATE, 1);
            }

            // Move forward day by day until a selected weekday is reached
            while (true) {

                int currentDay = alarmTime.get(Calendar.DAY_OF_WEEK);

                if ((currentDay == Calendar.SATURDAY && saturday) ||
                        (currentDay == Calendar.SUNDAY && sunday) ||
                        (currentDay == Calendar.MONDAY && monday) ||
                        (currentDay == Calendar.TUESDAY && tuesday) ||
                        (currentDay == Calendar.WEDNESDAY && wednesday) ||
                        (currentDay == Calendar.THURSDAY && thursday) ||
                        (currentDay == Calendar.FRIDAY && friday)) {
                    break;
                }

                alarmTime.add(Calendar.DATE, 1);
            }
        } else
            alarmTime.setTimeInMillis(exactTime);

    }

    public String getTitle() {

        return title;
    }

    public Calendar getCalendar() {

        return alarmTime;
    }


}
