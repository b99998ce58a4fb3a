/*
 * Fills the home-screen widget with today's weather and date, one widget id at a time. onUpdate
 * calls updateWidget for each id, which builds a fresh RemoteViews in the static field, shows
 * cached weather for the chosen city if there is any, and fills in the dates, day name and the
 * day's event. Weather is cached as two JSON strings per city in the shared preferences. When the
 * cache is missing or older than three hours, a daily request is sent, then an hourly one, and
 * only a response that WeatherData can parse is shown and saved. The network callbacks write into
 * whatever RemoteViews the static field holds when they arrive.
 */
package com.prinovio.eslahiapps;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.RemoteViews;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.prinovio.eslahiapps.calendar.CalendarDate;
import com.prinovio.eslahiapps.calendar.DataStore;
import com.prinovio.eslahiapps.calendar.DateConverter;
import com.prinovio.eslahiapps.calendar.DayEvent;

import java.util.Calendar;

/**
 * Implementation of App Widget functionality.
 */
public class AppWidget extends AppWidgetProvider {

    /**
     * Digit characters from AppHelper.getDigits, used by every formatNumber call here; being
     * static, it holds the set read in the latest updateWidget.
     */
    static char[] digits;

    /**
     * Set in updateWidget; the weather and calendar parts both add to it, so each update of the
     * widget carries the parts set so far instead of a layout with only its own part.
     */
    static RemoteViews views;

    /**
     * digits must be set first, because both the weather and calendar views use it. Cached
     * weather may be shown at once and a network refresh may start before the calendar part is
     * filled.
     */
    static void updateWidget(Context context, AppWidgetManager appWidgetManager,
                             int appWidgetId) {

        digits = AppHelper.getInstance().getDigits(context);
        views = new RemoteViews(context.getPackageName(), R.layout.app_widget);

        loadWeather(App.preferences.getString("city_en", "Tehran"), context, appWidgetManager, appWidgetId);

        updateCalendarViews(context, appWidgetManager, appWidgetId);

    }

    private static void updateWeatherViews(Context context, AppWidgetManager appWidgetManager,
                                           int appWidgetId, WeatherData weatherData) {

        // All four values come from day0 of the daily forecast; the temperatures are turned into
        // strings by concatenation before formatNumber.
        views.setTextViewText(R.id.txtWidgetDsc, AppHelper.getInstance().translateWeatherDescription(weatherData.getDaily().getDay0().description));

        views.setTextViewText(R.id.txtWidgetMaxTemp, AppHelper.getInstance().formatNumber("" + weatherData.getDaily().getDay0().getTempMax(), digits));

        views.setTextViewText(R.id.txtWidgetMinTemp, AppHelper.getInstance().formatNumber("" + weatherData.getDaily().getDay0().getTempMin(), digits));


        views.setImageViewResource(R.id.imgWidgetMainIcon, AppHelper.getWeatherIcon(weatherData.getDaily().getDay0().getIcon(), "main"));

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    private static void updateCalendarViews(Context context, AppWidgetManager appWidgetManager,
                                            int appWidgetId) {

        CalendarDate today = new CalendarDate();

        DataStore todayPersian = DateConverter.gregorianToPersian(today);
        StringBuilder stringDate = new StringBuilder();
        // First month line: the month name and year from gregorianToPersian, with the year written
        // in the chosen digits.
        stringDate.append(todayPersian.getMonthName()).append(" ").append(AppHelper.getInstance().formatNumber(todayPersian.getYear(), digits));

        // City label from the city_name preference, with a default when it is unset; the weather
        // uses the separate city_en preference.
        views.setTextViewText(R.id.txtWidgetCityName, App.preferences.getString("city_name", "تهران"));

        views.setTextViewText(R.id.txtWidgetDayOfMonth, AppHelper.getInstance().formatNumber(todayPersian.getDay(), digits));

        views.setTextViewText(R.id.txtWidgetDayOfWeek, AppHelper.getInstance().getDayOfWeekName(today.getDayOfWeek()));

        views.setTextViewText(R.id.txtWidgetMonth, stringDate.toString());

        // The builder is emptied and reused, so the Gregorian line does not carry the text of the
        // line above.
        stringDate.delete(0, stringDate.length());
        // Gregorian line from CalendarDate itself: day, month name and year.
        stringDate.append(AppHelper.getInstance().formatNumber(today.getDay(), digits)).append(" ").append(today.getMonthName()).append(" ").append(AppHelper.getInstance().formatNumber(today.getYear(), digits));

        views.setTextViewText(R.id.txtWidgetGeorgianDate, stringDate.toString());

        // The event for the converted date; when there is none, a fixed text is shown instead.
        DayEvent event = AppHelper.getInstance().getEvent(DateConverter.gregorianToPersian(today));

        if (event != null)
            views.setTextViewText(R.id.txtWidgetCalendarInfo, event.getTitle());
        else
            views.setTextViewText(R.id.txtWidgetCalendarInfo, "مناسبتی وجود ندارد");

        Intent intent = new Intent(context, ActivityMain.class);
        // Tapping anywhere on the root layout opens ActivityMain.
        views.setOnClickPendingIntent(R.id.rvlWidgetMainLayout, PendingIntent.getActivity(context, 0, intent, 0));

        // Pushes the views again, now with the calendar part and any cached weather set earlier in
        // updateWidget.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }

    private static void loadWeather(String city, final Context context, final AppWidgetManager appWidgetManager,
                                    final int appWidgetId) {

        // Built from the weather_server preference, the city and the country code IR, asking for
        // metric units.
        String url = App.preferences.getString("weather_server", "http://api.openweathermap.org") + "/data/2.5/forecast/daily?q=" + city + ",IR&units=metric&APPID=YOUR_OPENWEATHERMAP_APP_ID";

        // Only spaces are encoded, so a two-word city name becomes two words joined by %20; other
        // characters go in unchanged.
        url = url.replace(" ", "%20");

        // Cache keys are prefixed with the city, so each city keeps its own daily data, hourly
        // data and save time.
        String strDaily = App.preferences.getString(city + "WeatherDaily", null);
        String strHourly = App.preferences.getString(city + "WeatherHourly", null);

        if (strDaily != null) {

            long weatherTime = App.preferences.getLong(city + "weatherTime", 0);

            Calendar calendar = Calendar.getInstance();

            // Age of the cache in whole minutes; a missing save time reads as 0 and gives a very
            // large age. Example: saved at 10:00 and read at 13:30 gives 210, which is above 180,
            // so a refresh is sent.
            long minutes = (calendar.getTimeInMillis() - weatherTime) / (1000 * 60);

            try {

                // Cached weather is shown first even when stale; a parse error is only logged, and
                // the refresh check still runs.
                WeatherData weatherData = new WeatherData(strDaily, strHourly);

                updateWeatherViews(context, appWidgetManager, appWidgetId, weatherData);

            } catch (Exception e) {
                Log.i("weatherError", e.toString());
            }

            // Cached weather is refreshed after three hours
            if (minutes > 3 * 60)
                fetchDailyForecast(url, city, context, appWidgetManager, appWidgetId);
        } else {

            // With no cache, the weather fields keep the layout's values until both requests
            // succeed.
            fetchDailyForecast(url, city, context, appWidgetManager, appWidgetId);
        }


    }

    private static void fetchDailyForecast(String url, final String city, final Context context,
                                           final AppWidgetManager appWidgetManager, final int appWidgetId) {

        StringRequest stringRequest = new StringRequest(
                Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // The hourly request starts only after the daily one succeeds, and it
                        // takes the daily response with it.
                        String hourlyUrl = App.preferences.getString("weather_server", "http://api.openweathermap.org") + "/data/2.5/forecast/?q=" + city + ",IR&units=metric&APPID=YOUR_OPENWEATHERMAP_APP_ID";

                        hourlyUrl = hourlyUrl.replace(" ", "%20");
                        fetchHourlyForecast(response, hourlyUrl, city, context, appWidgetManager, appWidgetId);
                    }

                }, new Response.ErrorListener() {
            // A failed request is ignored, so the widget keeps what it shows and the cache stays
            // as it was.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

        // Volley calls the listeners on the main thread once the response arrives.
        App.getInstance().addToRequestQueue(stringRequest);

    }

    private static void fetchHourlyForecast(final String strDaily, String url, final String city, final Context context,
                                            final AppWidgetManager appWidgetManager, final int appWidgetId) {

        StringRequest stringRequest = new StringRequest(
                Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // The save time is taken when the hourly response arrives.
                        Calendar calendar = Calendar.getInstance();

                        try {

                            WeatherData weatherData = new WeatherData(strDaily, response);

                            updateWeatherViews(context, appWidgetManager, appWidgetId, weatherData);

                            // The cache is written only after both responses parse, so an
                            // unreadable response never replaces a good one; apply saves in the
                            // background.
                            SharedPreferences.Editor editor = App.preferences.edit();
                            editor.putString(city + "WeatherDaily", strDaily);
                            editor.putString(city + "WeatherHourly", response);
                            editor.putLong(city + "weatherTime", calendar.getTimeInMillis());

                            editor.apply();

                        } catch (Exception e) {
                            Log.i("weatherError", e.toString());
                        }
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

        App.getInstance().addToRequestQueue(stringRequest);

    }

}
