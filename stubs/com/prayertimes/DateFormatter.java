// Stand-in for the prayer-time library's calculator (com.prayertimes); the astronomy is done by com.batoulapps.adhan.
package com.prayertimes;

import com.batoulapps.adhan.CalculationParameters;
import com.batoulapps.adhan.PrayerTimes;
import com.batoulapps.adhan.data.DateComponents;
import com.batoulapps.adhan.internal.SolarTime;

import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.Map;
import java.util.TimeZone;

public class DateFormatter {

    private static final long MINUTE = 60 * 1000L;
    private static final long DAY = 24 * 60 * MINUTE;

    private final CalculationMethod method;

    public DateFormatter(CalculationMethod method) {
        this.method = method;
    }

    /**
     * The six times of the local day holding date, in the default time zone. Imsak is the dawn
     * (Fajr) time, when the morning azan is called; Midnight is halfway from sunset to the next day's Fajr.
     */
    public Map<PrayerName, PrayerTimeOfDay> getPrayerTimes(Date date, Coordinates coordinates) {
        com.batoulapps.adhan.Coordinates place =
                new com.batoulapps.adhan.Coordinates(coordinates.latitude, coordinates.longitude);
        CalculationParameters parameters = new CalculationParameters(method.fajrAngle, method.ishaAngle);
        DateComponents day = DateComponents.from(date);
        PrayerTimes today = new PrayerTimes(place, day, parameters);
        PrayerTimes tomorrow = new PrayerTimes(place, DateComponents.from(new Date(date.getTime() + DAY)), parameters);

        // hourAngle gives hours after midnight UTC of the day
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(day.year, day.month - 1, day.day);
        double maghribHours = new SolarTime(day, place).hourAngle(-method.maghribAngle, true);
        long maghrib = utc.getTimeInMillis() + Math.round(maghribHours * 60) * MINUTE;

        long sunset = today.maghrib.getTime();
        Map<PrayerName, PrayerTimeOfDay> times = new EnumMap<>(PrayerName.class);
        times.put(PrayerName.Imsak, timeOfDay(today.fajr.getTime()));
        times.put(PrayerName.Sunrise, timeOfDay(today.sunrise.getTime()));
        times.put(PrayerName.Dhuhr, timeOfDay(today.dhuhr.getTime()));
        times.put(PrayerName.Sunset, timeOfDay(sunset));
        times.put(PrayerName.Maghrib, timeOfDay(maghrib));
        times.put(PrayerName.Midnight, timeOfDay(sunset + (tomorrow.fajr.getTime() - sunset) / 2));
        return times;
    }

    private static PrayerTimeOfDay timeOfDay(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return new PrayerTimeOfDay(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }
}
