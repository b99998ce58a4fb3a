/*
 * A process-wide singleton of display helpers. It caches one Typeface, swaps ASCII digits for the
 * Persian digits it hands out, and builds the date strings screens show from a Gregorian
 * CalendarDate. It also holds the holiday and text lists that loadHolidays and loadHadises fill
 * from UTF-8 line streams; until those run, getEvent and getDailyText return null. Weather helpers
 * map English descriptions and icon codes to Persian text and drawables, and coordinates come from
 * default shared preferences.
 */
package com.prinovio.eslahiapps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.prayertimes.CalculationMethod;
import com.prayertimes.Coordinates;
import com.prayertimes.PrayerTimeOfDay;
import com.prinovio.eslahiapps.calendar.CalendarDate;
import com.prinovio.eslahiapps.calendar.DailyText;
import com.prinovio.eslahiapps.calendar.DataStore;
import com.prinovio.eslahiapps.calendar.DateConverter;
import com.prinovio.eslahiapps.calendar.DayEvent;
import com.prinovio.eslahiapps.calendar.IslamicDate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Fonts, Persian digits, date strings, events and daily texts shared by the screens.
 */
public class AppHelper {
    private static final char[] PERSIAN_DIGITS = {'۰', '۱', '۲', '۳', '۴', '۵', '۶', '۷', '۸', '۹'};
    /**
     * Filled once by the static block; keys are lowercase to match translateWeatherDescription's
     * lookup.
     */
    private static final Map<String, String> WEATHER = new HashMap<>();
    private static AppHelper instance;
    private Typeface typeface;
    /**
     * Replaced wholesale by loadHolidays; getEvent scans it in file order and returns the first
     * match.
     */
    private final List<DayEvent> events = new ArrayList<>();
    /**
     * Each entry is one line split at its first '|'; getDailyText passes elements 0 and 1 to
     * DailyText, so every line needs a '|'.
     */
    private final List<String[]> hadises = new ArrayList<>();

    static {
        String[] pairs = {"clear sky", "آسمان صاف", "sky is clear", "آسمان صاف", "few clouds", "کمی ابری",
                "scattered clouds", "ابرهای پراکنده", "broken clouds", "نیمه ابری", "overcast clouds", "ابری",
                "light rain", "باران سبک", "moderate rain", "باران متوسط", "heavy intensity rain", "باران شدید",
                "shower rain", "رگبار", "rain", "باران", "light snow", "برف سبک", "snow", "برف",
                "heavy snow", "برف سنگین", "sleet", "برف و باران", "thunderstorm", "رعد و برق",
                "mist", "مه", "fog", "مه", "haze", "مه غبار", "dust", "گرد و غبار", "sand", "طوفان شن", "smoke", "دود"};
        // Steps by two: pairs[i] is the English key and pairs[i + 1] its Persian value.
        for (int i = 0; i < pairs.length; i += 2) {
            WEATHER.put(pairs[i], pairs[i + 1]);
        }
    }

    public static synchronized AppHelper getInstance() {
        if (instance == null) {
            instance = new AppHelper();
        }
        return instance;
    }

    /**
     * Puts the activity in the Persian locale, right to left; called before its views are made.
     */
    public void initActivity(Activity a) {
        Resources resources = a.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(new Locale("fa"));
        config.setLayoutDirection(new Locale("fa"));
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    public Typeface getTypeface(Context c) {
        // Loaded from assets on first use and reused for every later call, whatever Context is
        // passed.
        if (typeface == null) {
            typeface = Typeface.createFromAsset(c.getAssets(), "fonts/IRANSansMobile.ttf");
        }
        return typeface;
    }

    public void applyFont(TextView v) {
        v.setTypeface(getTypeface(v.getContext()));
    }

    public char[] getDigits(Context c) {
        return PERSIAN_DIGITS;
    }

    public String formatNumber(String s, char[] digits) {
        StringBuilder sb = new StringBuilder();
        for (char ch : s.toCharArray()) {
            // Only '0'..'9' are replaced, by digits[ch - '0']; ':', '/', spaces and letters pass
            // through, so "12:05" keeps its colon.
            sb.append(ch >= '0' && ch <= '9' ? digits[ch - '0'] : ch);
        }
        return sb.toString();
    }

    public String formatNumber(int n, char[] digits) {
        return formatNumber(String.valueOf(n), digits);
    }

    public String padNumber(int n) {
        // Left-pads to two characters: 7 gives "07", 12 stays "12".
        return n < 10 ? "0" + n : String.valueOf(n);
    }

    public String getDayOfWeekName(int calendarDayOfWeek) {
        return CalendarDate.weekdayNames[calendarDayOfWeek];
    }

    /**
     * [0] weekday, [1] Persian day, [2] Persian month name, [3] Persian year, [4] Islamic date,
     * [5] Gregorian date, [6] short Persian date.
     */
    public String[] getDateParts(CalendarDate d, char[] digits) {
        DataStore persian = DateConverter.gregorianToPersian(d);
        IslamicDate islamic = DateConverter.gregorianToIslamic(d);
        // The Persian and Islamic forms are both derived from the same Gregorian d, so all seven
        // strings describe one day.
        return new String[]{
                getDayOfWeekName(d.getDayOfWeek()),
                formatNumber(persian.getDay(), digits),
                persian.getMonthName(),
                formatNumber(persian.getYear(), digits),
                formatNumber(islamic.getDay(), digits) + " " + islamic.getMonthName() + " " + formatNumber(islamic.getYear(), digits),
                formatNumber(d.getDay(), digits) + " " + d.getMonthName() + " " + formatNumber(d.getYear(), digits),
                formatNumber(persian.getYear() + "/" + padNumber(persian.getMonth()) + "/" + padNumber(persian.getDay()), digits)};
    }

    public DayEvent getEvent(DataStore d) {
        for (DayEvent event : events) {
            if (event.isOn(d)) {
                return event;
            }
        }
        return null;
    }

    /**
     * One text pair a day, taken in turn by the day of the Persian year.
     */
    public DailyText getDailyText(DataStore d) {
        if (hadises.isEmpty()) {
            return null;
        }
        // Months up to 7 follow only 31-day months; later months follow six 31-day months and the
        // rest 30-day months, hence (m - 1) * 30 + 6. For example, month 8 day 5 gives 7 * 30 + 6
        // + 5 = 221.
        int dayOfYear = (d.getMonth() <= 7 ? (d.getMonth() - 1) * 31 : (d.getMonth() - 1) * 30 + 6) + d.getDay();
        // Zero-based and wrapping: day 221 with 100 texts picks index 220 % 100 = 20, so the list
        // repeats through the year.
        String[] text = hadises.get((dayOfYear - 1) % hadises.size());
        return new DailyText(d, text[0], text[1]);
    }

    /**
     * Lines "month day title", Persian calendar.
     */
    public void loadHolidays(InputStream in) {
        events.clear();
        for (String line : readLines(in)) {
            // Limit 3 keeps spaces inside the title. A line with fewer than three fields, or a
            // non-numeric month or day, throws and leaves events holding only the lines before it.
            String[] parts = line.split(" ", 3);
            events.add(new DayEvent(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), parts[2]));
        }
    }

    /**
     * Lines "hadis|sokhan".
     */
    public void loadHadises(InputStream in) {
        hadises.clear();
        for (String line : readLines(in)) {
            // Limit 2 keeps any later '|' inside the second text.
            hadises.add(line.split("\\|", 2));
        }
    }

    private List<String> readLines(InputStream in) {
        List<String> lines = new ArrayList<>();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are trimmed and blank ones skipped, so stray spacing or empty lines add no
                // entries.
                if (line.trim().length() > 0) {
                    lines.add(line.trim());
                }
            }
            reader.close();
        } catch (IOException e) {
            // On a read error the lines gathered so far are returned, so a partial stream still
            // loads.
            e.printStackTrace();
        }
        return lines;
    }

    public void shareText(Context c, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        c.startActivity(Intent.createChooser(intent, "اشتراک گذاری"));
    }

    public void setButtonBackground(View v, int colorRes, int radius) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(v.getResources().getColor(colorRes));
        // Radius is in dp and scaled by screen density: 8 at density 2.0 gives 16 pixels.
        background.setCornerRadius(radius * v.getResources().getDisplayMetrics().density);
        v.setBackground(background);
    }

    /**
     * Null until a city has been chosen.
     */
    public Coordinates getCoordinates(Context c) {
        String lat = PreferenceManager.getDefaultSharedPreferences(c).getString("city_lat", null);
        String lng = PreferenceManager.getDefaultSharedPreferences(c).getString("city_lng", null);
        // Both values must be present; they are stored as strings and parsed here, so a
        // non-numeric value throws NumberFormatException.
        if (lat == null || lng == null) {
            return null;
        }
        return new Coordinates(Double.parseDouble(lat), Double.parseDouble(lng));
    }

    public CalculationMethod getCalculationParameters(Context c) {
        return CalculationMethod.TEHRAN;
    }

    public String formatPrayerTime(PrayerTimeOfDay t, char[] digits, CalendarDate date) {
        return formatNumber(padNumber(t.getHour()) + ":" + padNumber(t.getMinute()), digits);
    }

    public String translateWeatherDescription(String english) {
        // Lowercased with Locale.US so "Light Rain" finds "light rain" under any device locale;
        // unknown or null text comes back unchanged.
        String persian = english == null ? null : WEATHER.get(english.toLowerCase(Locale.US));
        return persian == null ? english : persian;
    }

    public static int getWeatherIcon(String iconCode, String kind) {
        // Only the first two characters matter, so "10d" and "10n" both give rain; null, shorter
        // and unlisted codes such as "01" fall to the clear icon.
        String code = iconCode == null || iconCode.length() < 2 ? "" : iconCode.substring(0, 2);
        switch (code) {
            case "02":
            case "03":
            case "04":
                return R.drawable.weather_clouds;
            case "09":
            case "10":
                return R.drawable.weather_rain;
            case "11":
                return R.drawable.weather_storm;
            case "13":
                return R.drawable.weather_snow;
            case "50":
                return R.drawable.weather_mist;
            default:
                return R.drawable.weather_clear;
        }
    }
}
