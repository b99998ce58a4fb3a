/*
 * Shows a weather forecast for the chosen city: a current summary from the first three-hourly
 * entry and six daily rows. Cached responses in the shared preferences are shown first, and the
 * network is asked again only when no daily data is cached or the cache is more than three hours
 * old. A refresh is two chained Volley requests: the daily request's listener starts the hourly
 * one. The pair is cached under the city-prefixed keys only after both arrive and parse. The
 * progress dialog opens before the daily request and closes on any error or when the hourly
 * response arrives.
 */
package com.prinovio.eslahiapps;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class ActivityWeather extends AppCompatActivity {

    private TextView dscDay0, dscDay1, dscDay2, dscDay3, dscDay4, dscDay5;
    private LinearLayout titleLayout;
    private ImageView exitIcon;
    private TextView cityName;
    private TextView dateDescDay0, dateDescDay1, dateDescDay2, dateDescDay3, dateDescDay4, dateDescDay5, humidity, cloudCover, wind;
    private TextView mainAverage, mainMaxNumber, mainMinNumber, mainDescription, feelsLike;
    private ImageView mainIcon, dailyIconDay0, dailyIconDay1, dailyIconDay2, dailyIconDay3, dailyIconDay4, dailyIconDay5;
    private TextView dailyMinDay0, dailyMinDay1, dailyMinDay2, dailyMinDay3, dailyMinDay4, dailyMinDay5;
    private TextView dailyMaxDay0, dailyMaxDay1, dailyMaxDay2, dailyMaxDay3, dailyMaxDay4, dailyMaxDay5;
    /**
     * Created in onCreate, which runs before onResume, so the dialog exists before loadWeather can
     * show it.
     */
    private ProgressDialog progressDialog;

    /**
     * Fills every bound view from one parsed WeatherData, using entry 0 of the three-hourly list
     * for the current conditions and daily days 0 to 5 for the rows; it must run after bindViews.
     */
    private void showWeather(WeatherData weatherData) {
        // The digit set chosen for this activity, passed to every formatNumber call so all numbers
        // on screen use the same digits.
        char[] digits = AppHelper.getInstance().getDigits(ActivityWeather.this);
        // The (int) cast truncates toward zero, so 21.9 is shown as 21 and -3.7 as -3.
        mainAverage.setText(AppHelper.getInstance().formatNumber(String.valueOf((int) weatherData.getThreeHourly().getEntry0().getTemp()), digits));
        mainMaxNumber.setText(AppHelper.getInstance().formatNumber(String.valueOf((int) weatherData.getDaily().getDay0().getTempMax()), digits));
        mainMinNumber.setText(AppHelper.getInstance().formatNumber(String.valueOf((int) weatherData.getDaily().getDay0().getTempMin()), digits));
        mainIcon.setImageResource(AppHelper.getWeatherIcon(weatherData.getThreeHourly().getEntry0().getIcon(), "main"));
        mainDescription.setText(AppHelper.getInstance().translateWeatherDescription(weatherData.getThreeHourly().getEntry0().getDescription()));
        dateDescDay0.setText(weatherData.getDaily().getDay0().getLabel());
        dateDescDay1.setText(weatherData.getDaily().getDay1().getLabel());
        dateDescDay2.setText(weatherData.getDaily().getDay2().getLabel());
        dateDescDay3.setText(weatherData.getDaily().getDay3().getLabel());
        dateDescDay4.setText(weatherData.getDaily().getDay4().getLabel());
        dateDescDay5.setText(weatherData.getDaily().getDay5().getLabel());
        dscDay0.setText(AppHelper.getInstance().translateWeatherDescription(weatherData.getDaily().getDay0().getDescription()));
        dscDay1.setText(AppHelper.getInstance().translateWeatherDescription(weatherData.getDaily().getDay1().getDescription()));
        dscDay2.setText(AppHelper.getInstance().translateWeatherDescription(weatherData.getDaily().getDay2().getDescription()));
        dscDay3.setText(AppHelper.getInstance().translateWeatherDescription(weatherData.getDaily().getDay3().getDescription()));
        dscDay4.setText(AppHelper.getInstance().translateWeatherDescription(weatherData.getDaily().getDay4().getDescription()));
        dscDay5.setText(AppHelper.getInstance().translateWeatherDescription(weatherData.getDaily().getDay5().getDescription()));
        dailyIconDay0.setImageResource(AppHelper.getWeatherIcon(weatherData.getDaily().getDay0().getIcon(), "main"));
        dailyIconDay1.setImageResource(AppHelper.getWeatherIcon(weatherData.getDaily().getDay1().getIcon(), "main"));
        dailyIconDay2.setImageResource(AppHelper.getWeatherIcon(weatherData.getDaily().getDay2().getIcon(), "main"));
        dailyIconDay3.setImageResource(AppHelper.getWeatherIcon(weatherData.getDaily().getDay3().getIcon(), "main"));
        dailyIconDay4.setImageResource(AppHelper.getWeatherIcon(weatherData.getDaily().getDay4().getIcon(), "main"));
        dailyIconDay5.setImageResource(AppHelper.getWeatherIcon(weatherData.getDaily().getDay5().getIcon(), "main"));
        // Unlike the main max and min, daily values are not cast, so they show the value's own
        // string form, such as 21.5 rather than 21.
        dailyMaxDay0.setText(AppHelper.getInstance().formatNumber(weatherData.getDaily().getDay0().getTempMax() + "", digits));
        dailyMaxDay1.setText(AppHelper.getInstance().formatNumber(weatherData.getDaily().getDay1().getTempMax() + "", digits));
        dailyMaxDay2.setText(AppHelper.getInstance().formatNumber(weatherData.getDaily().getDay2().getTempMax() + "", digits));
        dailyMaxDay3.setText(AppHelper.getInstance().formatNumber(weatherData.getDaily().getDay3().getTempMax() + "", digits));
        dailyMaxDay4.setText(AppHelper.getInstance().formatNumber(weatherData.getDaily().getDay4().getTempMax() + "", digits));
        dailyMaxDay5.setText(AppHelper.getInstance().formatNumber(weatherData.getDaily().getDay5().getTempMax() + "", digits));
        dailyMinDay0.setText(AppHelper.getInstance().formatNumber(weatherData.getDaily().getDay0().getTempMin() + "", digits));
        dailyMinDay1.setText(AppHelper.getInstance().formatNumber(weatherData.getDaily().getDay1().getTempMin() + "", digits));
        dailyMinDay2.setText(AppHelper.getInstance().formatNumber(weatherData.getDaily().getDay2().getTempMin() + "", digits));
        dailyMinDay3.setText(AppHelper.getInstance().formatNumber(weatherData.getDaily().getDay3().getTempMin() + "", digits));
        dailyMinDay4.setText(AppHelper.getInstance().formatNumber(weatherData.getDaily().getDay4().getTempMin() + "", digits));
        dailyMinDay5.setText(AppHelper.getInstance().formatNumber(weatherData.getDaily().getDay5().getTempMin() + "", digits));
        // Uses the same entry-0 temperature as the main average but untruncated, followed by a
        // unit word.
        feelsLike.setText(AppHelper.getInstance().formatNumber(weatherData.getThreeHourly().getEntry0().getTemp() + "", digits) + "درجه");
        humidity.setText(AppHelper.getInstance().formatNumber(weatherData.getDaily().getDay0().getHumidity() + "", digits) + "درصد");
        cloudCover.setText(AppHelper.getInstance().formatNumber(weatherData.getDaily().getDay0().getClouds() + "", digits) + "درصد");
        wind.setText(AppHelper.getInstance().formatNumber(weatherData.getDaily().getDay0().getSpeed() + "", digits) + "km/h");
    }

    /**
     * Shows cached data for the route at once when it exists, then decides from the cache age
     * whether a network refresh is needed.
     */
    private void loadWeather(final String route) {
        // The server base URL can be overridden through the weather_server preference, and the
        // query is pinned to the IR country code with metric units.
        String urlDaily = App.preferences.getString("weather_server", "http://api.openweathermap.org") + "/data/2.5/forecast/daily?q=" + route + ",IR&units=metric&APPID=YOUR_OPENWEATHERMAP_APP_ID";
        // Only spaces are escaped, so a route such as "A B" becomes "A%20B"; other characters pass
        // through unchanged.
        urlDaily = urlDaily.replace(" ", "%20");
        // Cache keys are prefixed with the route, so each city keeps its own cached daily text,
        // hourly text and save time.
        String dailyLines = App.preferences.getString(route + "WeatherDaily", null);
        // May be null even when daily text exists; any exception thrown while building WeatherData
        // is caught and logged.
        String hourlyLines = App.preferences.getString(route + "WeatherHourly", null);
        long timeStamp;
        if (dailyLines != null) {
            // A missing save time defaults to 0, which makes the age huge and forces a refresh.
            timeStamp = App.preferences.getLong(route + "weatherTime", 0);
            // Age in whole minutes: for a cache saved 200 minutes ago, dif is 200.
            long dif = (Calendar.getInstance().getTimeInMillis() - timeStamp) / (1000 * 60);
            // A cache that fails to parse is only logged; the age check below still runs, so stale
            // data is refetched.
            try {
                showWeather(new WeatherData(dailyLines, hourlyLines));
            } catch (Exception e) {
                Log.i("weatherError", e.toString());
            }
            // Refreshes only past 180 minutes, so an age of 200 refetches and an age of 120 keeps
            // the cached display.
            if (dif > 3 * 60) {
                requestDailyForecast(urlDaily, route);   //   get most up to date data
            }
        } else {
            //    daily is not loaded yet
            requestDailyForecast(urlDaily, route);
        }
    }

    /**
     * Fetches the daily forecast; on success it passes the raw body on to requestHourlyForecast
     * without parsing it here.
     */
    private void requestDailyForecast(String urlDaily, final String route) {
        // The dialog stays open across both requests and is dismissed only in the hourly callbacks
        // or the daily error callback.
        progressDialog.show();
        StringRequest dReq = new StringRequest(Request.Method.GET, urlDaily, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Built from the same server preference and query as the daily URL, but on the
                // three-hourly forecast path.
                String url = App.preferences.getString("weather_server", "http://api.openweathermap.org") + "/data/2.5/forecast/?q=" + route + ",IR&units=metric&APPID=YOUR_OPENWEATHERMAP_APP_ID";
                url = url.replace(" ", "%20");
                // The daily body travels as an argument so that both responses can be parsed and
                // saved together.
                requestHourlyForecast(response, url, route);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed daily request ends the refresh; the hourly request is never sent and
                // the cache is left as it was.
                progressDialog.dismiss();
                Toast.makeText(ActivityWeather.this, "خطا در به روز کردن اطلاعات", Toast.LENGTH_SHORT).show();
            }
        });
        App.getInstance().addToRequestQueue(dReq);
    }

    /**
     * Completes a refresh: parses both responses, shows them, and saves them only if parsing and
     * display succeed.
     */
    private void requestHourlyForecast(final String dailyLines, String url, final String route) {
        StringRequest hReq = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String hourlyLines) {
                // Dismissed before parsing so the dialog closes on both the success and the
                // parse-failure paths.
                progressDialog.dismiss();
                Calendar calendar = Calendar.getInstance();
                try {
                    // If this or showWeather throws, nothing is saved, so a bad response never
                    // replaces a good cache.
                    WeatherData weatherData = new WeatherData(dailyLines, hourlyLines);
                    showWeather(weatherData);
                    Toast.makeText(ActivityWeather.this, "اطلاعات به روز شد", Toast.LENGTH_SHORT).show();
                    // apply writes asynchronously; the save time comes from the Calendar taken
                    // when the response arrived, and loadWeather measures the three-hour age
                    // against it.
                    SharedPreferences.Editor editor = App.preferences.edit();
                    editor.putString(route + "WeatherDaily", dailyLines);
                    editor.putString(route + "WeatherHourly", hourlyLines);
                    editor.putLong(route + "weatherTime", calendar.getTimeInMillis());
                    editor.apply();
                } catch (Exception e) {
                    Log.i("weatherError", e.toString());
                    Toast.makeText(ActivityWeather.this, "خطا در به روز رسانی اطلاعات", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(ActivityWeather.this, "خطا در به روز رسانی اطلاعات", Toast.LENGTH_SHORT).show();
            }
        });

        App.getInstance().addToRequestQueue(hReq);
    }

    /**
     * Looks up every view from activity_weather; onCreate calls it before setClickListeners and
     * setupStyle, which use these fields.
     */
    private void bindViews() {
        mainIcon = (ImageView) findViewById(R.id.imgWeatherMainIcon);
        mainDescription = (TextView) findViewById(R.id.txtWeatherMainDsc);
        mainMaxNumber = (TextView) findViewById(R.id.txtWeatherMainMaxNumber);
        mainMinNumber = (TextView) findViewById(R.id.txtWeatherMainMinNumber);
        mainAverage = (TextView) findViewById(R.id.txtWeatherMainAvrage);
        dateDescDay0 = (TextView) findViewById(R.id.txtWeatherDateDscDay0);
        dateDescDay1 = (TextView) findViewById(R.id.txtWeatherDateDscDay1);
        dateDescDay2 = (TextView) findViewById(R.id.txtWeatherDateDscDay2);
        dateDescDay3 = (TextView) findViewById(R.id.txtWeatherDateDscDay3);
        dateDescDay4 = (TextView) findViewById(R.id.txtWeatherDateDscDay4);
        dateDescDay5 = (TextView) findViewById(R.id.txtWeatherDateDscDay5);
        dailyIconDay0 = (ImageView) findViewById(R.id.imgWeatherDailyIconDay0);
        dailyIconDay1 = (ImageView) findViewById(R.id.imgWeatherDailyIconDay1);
        dailyIconDay2 = (ImageView) findViewById(R.id.imgWeatherDailyIconDay2);
        dailyIconDay3 = (ImageView) findViewById(R.id.imgWeatherDailyIconDay3);
        dailyIconDay4 = (ImageView) findViewById(R.id.imgWeatherDailyIconDay4);
        dailyIconDay5 = (ImageView) findViewById(R.id.imgWeatherDailyIconDay5);
        dailyMaxDay0 = (TextView) findViewById(R.id.txtWeatherDailyNumberMaxDay0);
        dailyMaxDay1 = (TextView) findViewById(R.id.txtWeatherDailyNumberMaxDay1);
        dailyMaxDay2 = (TextView) findViewById(R.id.txtWeatherDailyNumberMaxDay2);
        dailyMaxDay3 = (TextView) findViewById(R.id.txtWeatherDailyNumberMaxDay3);
        dailyMaxDay4 = (TextView) findViewById(R.id.txtWeatherDailyNumberMaxDay4);
        dailyMaxDay5 = (TextView) findViewById(R.id.txtWeatherDailyNumberMaxDay5);
        dailyMinDay0 = (TextView) findViewById(R.id.txtWeatherDailyNumberMinDay0);
        dailyMinDay1 = (TextView) findViewById(R.id.txtWeatherDailyNumberMinDay1);
        dailyMinDay2 = (TextView) findViewById(R.id.txtWeatherDailyNumberMinDay2);
        dailyMinDay3 = (TextView) findViewById(R.id.txtWeatherDailyNumberMinDay3);
        dailyMinDay4 = (TextView) findViewById(R.id.txtWeatherDailyNumberMinDay4);
        dailyMinDay5 = (TextView) findViewById(R.id.txtWeatherDailyNumberMinDay5);
        feelsLike = (TextView) findViewById(R.id.txtFeelsLike);
        humidity = (TextView) findViewById(R.id.txtHumidity);
        cloudCover = (TextView) findViewById(R.id.txtCloudCover);
        wind = (TextView) findViewById(R.id.txtWind);
        exitIcon = (ImageView) findViewById(R.id.imgWeatherExit);
        cityName = (TextView) findViewById(R.id.txtWeatherCityName);
        dscDay0 = (TextView) findViewById(R.id.txtWeatherDscDay0);
        dscDay1 = (TextView) findViewById(R.id.txtWeatherDscDay1);
        dscDay2 = (TextView) findViewById(R.id.txtWeatherDscDay2);
        dscDay3 = (TextView) findViewById(R.id.txtWeatherDscDay3);
        dscDay4 = (TextView) findViewById(R.id.txtWeatherDscDay4);
        dscDay5 = (TextView) findViewById(R.id.txtWeatherDscDay5);
        titleLayout = (LinearLayout) findViewById(R.id.llWeatherTitle);
    }

    private void setClickListeners() {
        // The exit icon just finishes the activity.
        exitIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityWeather.this.finish();
            }
        });

        cityName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the shared city flags before opening the chooser, which reads them from
                // App's static fields.
                App.cityChanged = false;
                App.cityChooserOpen = true;
                startActivity(new Intent(ActivityWeather.this, ActivityCityChooser.class));
                overridePendingTransition(R.anim.fade_in_splash, R.anim.fade_out_splash);
                // This activity finishes instead of staying on the back stack, so choosing a city
                // leads to a fresh weather screen.
                ActivityWeather.this.finish();
            }
        });
    }

    /**
     * Applies the app font to the text views and, at night, swaps the title background.
     */
    private void setupStyle() {
        /*
            font
         */
        AppHelper utils = AppHelper.getInstance();
        utils.applyFont(dateDescDay0);
        utils.applyFont(dateDescDay1);
        utils.applyFont(dateDescDay2);
        utils.applyFont(dateDescDay3);
        utils.applyFont(dateDescDay4);
        utils.applyFont(dateDescDay5);
        utils.applyFont(mainDescription);
        utils.applyFont(mainMaxNumber);
        utils.applyFont(mainMinNumber);
        utils.applyFont(mainAverage);
        utils.applyFont(dscDay0);
        utils.applyFont(dscDay1);
        utils.applyFont(dscDay2);
        utils.applyFont(dscDay3);
        utils.applyFont(dscDay4);
        utils.applyFont(dscDay5);
        utils.applyFont(cityName);
        utils.applyFont(wind);
        utils.applyFont(feelsLike);
        utils.applyFont(humidity);
        utils.applyFont(cloudCover);
        utils.applyFont(dailyMinDay0);
        utils.applyFont(dailyMinDay1);
        utils.applyFont(dailyMinDay2);
        utils.applyFont(dailyMinDay3);
        utils.applyFont(dailyMinDay4);
        utils.applyFont(dailyMinDay5);
        utils.applyFont(dailyMaxDay0);
        utils.applyFont(dailyMaxDay1);
        utils.applyFont(dailyMaxDay2);
        utils.applyFont(dailyMaxDay3);
        utils.applyFont(dailyMaxDay4);
        utils.applyFont(dailyMaxDay5);
        utils.applyFont(mainAverage);
        // Runs after applyFont, so this bold typeface is the one mainAverage keeps.
        mainAverage.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/IRANSansMobile_Bold.ttf"));

        /*
            color
         */
        if (isNight()) {
            // During the day the layout's own title background is left in place.
            titleLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.weather_title_night, null));
        }
    }

    // Night means the current time is not after today's sunrise or not before today's sunset
    private boolean isNight() {
        // Current time; it also supplies the date and the seconds that the sunrise and sunset
        // calendars keep.
        Calendar calendar = Calendar.getInstance();  //  Calendar
        Date date = calendar.getTime();  //  Date
        com.prayertimes.Coordinates coordinates = AppHelper.getInstance().getCoordinates(this);  //  Coordinates
        // Prayer times are computed for today at the coordinates and calculation parameters set up
        // by AppHelper.
        com.prayertimes.DateFormatter prayCalc = new com.prayertimes.DateFormatter(AppHelper.getInstance().getCalculationParameters(this));
        Map<com.prayertimes.PrayerName, com.prayertimes.PrayerTimeOfDay> mapTime = prayCalc.getPrayerTimes(date, coordinates);

        // Only the hour and minute are replaced, so the date, seconds and milliseconds stay those
        // of a fresh Calendar.getInstance().
        Calendar sunrise = Calendar.getInstance();   //  sunrise Calendar
        sunrise.set(Calendar.HOUR_OF_DAY, mapTime.get(com.prayertimes.PrayerName.Sunrise).getHour());
        sunrise.set(Calendar.MINUTE, mapTime.get(com.prayertimes.PrayerName.Sunrise).getMinute());

        Calendar sunset = Calendar.getInstance();   //  sunset Calendar
        sunset.set(Calendar.HOUR_OF_DAY, mapTime.get(com.prayertimes.PrayerName.Sunset).getHour());
        sunset.set(Calendar.MINUTE, mapTime.get(com.prayertimes.PrayerName.Sunset).getMinute());
        // With sunrise 05:30 and sunset 19:05, a time of 05:10 or 19:20 counts as night and 12:00
        // as day.
        return !calendar.after(sunrise) || !calendar.before(sunset);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so AppHelper can prepare the activity before the framework
        // builds it.
        AppHelper.getInstance().initActivity(this);
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView, or Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_weather);
        bindViews();
        setClickListeners();
        setupStyle();

        // Created after the views are set up; it is only shown later by requestDailyForecast.
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("در حال دریافت اطلاعات...");
        SharedPreferences.Editor editor = App.preferences.edit();
        // Counts weather screen openings; with no stored value the first write is 2, since the
        // default is 1.
        editor.putInt("weather_turn", App.preferences.getInt("weather_turn", 1) + 1);
        editor.apply();
    }

    @Override
    protected void onResume() {
        // Weather is reloaded on every resume, and the cache age check keeps this from sending a
        // request each time.
        super.onResume();

        String cityEn = App.preferences.getString("city_en", "Tehran");
        // The English city name is used as the query route and as the cache key prefix.
        loadWeather(cityEn);
        int city = App.preferences.getInt("city", 95);
        // City 1000 marks a name stored as text in city_name; any other value indexes the
        // cities_fa array, which defaults to 95.
        if (city == 1000) {
            cityName.setText(App.preferences.getString("city_name", null));
        } else {
            cityName.setText(getResources().getStringArray(R.array.cities_fa)[App.preferences.getInt("city", 95)]);
        }
    }
}
