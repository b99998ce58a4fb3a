/*
 * Looks up six time views of an activity once, then fills them with the prayer times of a stored
 * date each time refresh runs. setDate stores that date. refresh gets coordinates and calculation
 * parameters from AppHelper, computes the times with com.prayertimes.DateFormatter, formats each
 * with the chosen digits and the given CalendarDate, and applies the font. Call setDate before
 * refresh for any day other than the one on which the object was built.
 */
package com.prinovio.eslahiapps;

import android.app.Activity;
import android.widget.TextView;

import com.prinovio.eslahiapps.calendar.CalendarDate;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * Shows the prayer times of a date in the views of an activity.
 */
class HolidayRepository {

    // Views
    private final Activity activity;
    /**
     * Looked up once here, so the activity's layout must already be set. A missing id gives null
     * and a NullPointerException later in refresh.
     */
    private final TextView imsakView;
    private final TextView sunriseView;
    private final TextView dhuhrView;
    private final TextView sunsetView;
    private final TextView maghribView;
    private final TextView midnightView;

    private final AppHelper helper = AppHelper.getInstance();

    /**
     * Defaults to the moment of construction; only setDate changes it.
     */
    private Date date = new Date();

    /**
     * Constructor.
     *
     * @param activity activity.
     */
    public HolidayRepository(Activity activity) {
        this.activity = activity;


        imsakView = (TextView) activity.findViewById(R.id.txtImsak);
        sunriseView = (TextView) activity.findViewById(R.id.txtSunrise);
        dhuhrView = (TextView) activity.findViewById(R.id.txtDhuhr);
        sunsetView = (TextView) activity.findViewById(R.id.txtSunset);
        maghribView = (TextView) activity.findViewById(R.id.txtMaghrib);
        midnightView = (TextView) activity.findViewById(R.id.txtMidnight);
    }

    public void setDate(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // month is Calendar's zero-based month, so 0 is January. The current hour and minute are
        // kept, and an out-of-range day rolls into the next month because Calendar is lenient by
        // default.
        calendar.set(year, month, day);
        date = calendar.getTime();
    }


    /**
     * Calculates the prayer times and shows them in the views.
     *
     * @param date date used for formatting the times.
     */
    public void refresh(CalendarDate date) {

        // Without coordinates nothing is computed and the views keep their old text;
        // getCoordinates is called again to get the value.
        if (helper.getCoordinates(activity) != null) {

            com.prayertimes.Coordinates coordinates = helper.getCoordinates(activity);

            Map<com.prayertimes.PrayerName, com.prayertimes.PrayerTimeOfDay> timeList;

            com.prayertimes.DateFormatter calculator =
                    new com.prayertimes.DateFormatter(helper.getCalculationParameters(activity));

            // The times are computed for the date from setDate, not for the CalendarDate argument,
            // which is used only in formatting.
            timeList = calculator.getPrayerTimes(this.date, coordinates);

            char[] digits = helper.getDigits(activity);

            imsakView.setText(helper.formatPrayerTime(timeList.get(com.prayertimes.PrayerName.Imsak), digits, date));
            sunriseView.setText(helper.formatPrayerTime(timeList.get(com.prayertimes.PrayerName.Sunrise), digits, date));
            dhuhrView.setText(helper.formatPrayerTime(timeList.get(com.prayertimes.PrayerName.Dhuhr), digits, date));
            sunsetView.setText(helper.formatPrayerTime(timeList.get(com.prayertimes.PrayerName.Sunset), digits, date));
            maghribView.setText(helper.formatPrayerTime(timeList.get(com.prayertimes.PrayerName.Maghrib), digits, date));
            midnightView.setText(helper.formatPrayerTime(timeList.get(com.prayertimes.PrayerName.Midnight), digits, date));

            // The font is applied again on every refresh.
            helper.applyFont(dhuhrView);
            helper.applyFont(imsakView);
            helper.applyFont(maghribView);
            helper.applyFont(midnightView);
            helper.applyFont(sunriseView);
            helper.applyFont(sunsetView);

        }


    }
}
