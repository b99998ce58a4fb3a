/*
 * Robolectric tests for choosing a city from the list or by a GPS fix, for the weather screen and
 * the widget against a local WeatherServer, and for WeatherData's parsing. The chooser and the
 * weather code share App.preferences. It holds the chosen city's name, English name and
 * coordinates, and cache entries prefixed by the English name, such as TehranWeatherDaily,
 * TehranWeatherHourly and TehranweatherTime. reset clears these and the two static flags before
 * each test. Network tests point the weather_server preference at the local server's port, then
 * idle the main looper until the answer shows as a toast or in the widget.
 */
package com.prinovio.eslahiapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.prinovio.eslahiapps.calendar.CalendarDate;
import com.prinovio.eslahiapps.calendar.DataStore;
import com.prinovio.eslahiapps.calendar.DateConverter;
import com.prinovio.eslahiapps.calendar.DayEvent;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import weatherserver.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class CityWeatherTest {

    /**
     * Two days: the first is complete, the second has only temperatures, so missing fields can be
     * checked; the 31.5 maximum and 20.25 minimum come back in the widget.
     */
    private static final String DAILY = "{\"list\":[{\"dt\":1,\"temp\":{\"day\":30,\"min\":20.25,\"max\":31.5,"
            + "\"night\":21,\"eve\":28,\"morn\":22},\"pressure\":1010,\"humidity\":30,\"weather\":[{\"id\":800,"
            + "\"main\":\"Clear\",\"description\":\"clear sky\",\"icon\":\"01d\"}],\"speed\":3,\"deg\":90,\"clouds\":0},"
            + "{\"dt\":2,\"temp\":{\"day\":29,\"min\":19,\"max\":30}}]}";
    /**
     * A single three-hourly entry with no weather array.
     */
    private static final String HOURLY = "{\"list\":[{\"dt\":1,\"dt_txt\":\"2025-03-21 09:00:00\",\"main\":{\"temp\":25.5}}]}";

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        // As ActivityMain's first start leaves them (Tehran)
        App.preferences.edit().clear().putString("city_lat", "35.6892").putString("city_lng", "51.3890").commit();
        // The static flags outlive a test, so they are reset along with the preferences.
        App.cityChanged = false;
        App.cityChooserOpen = false;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Formats digits as the screens do, so expected strings match.
     */
    private static String fa(String s) {
        return AppHelper.getInstance().formatNumber(s, AppHelper.getInstance().getDigits(RuntimeEnvironment.getApplication()));
    }

    /** Idles the main looper (where Volley delivers) until the toast or deadline. */
    private static void idleUntilToast() throws InterruptedException {
        // The wait is capped at ten seconds; the sleep gives the network thread time to answer
        // between idles.
        long deadline = System.currentTimeMillis() + 10000;
        while (ShadowToast.getLatestToast() == null) {
            if (System.currentTimeMillis() > deadline)
                fail("no answer from the weather server");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void pickingCityStoresItAndOkReturnsToMainShowingIt() {
        App.cityChanged = true;
        ActivityCityChooser chooser = Robolectric.buildActivity(ActivityCityChooser.class).setup().get();
        chooser.findViewById(R.id.txtCityCityName).performClick();
        String[] fa = app.getResources().getStringArray(R.array.cities_fa);
        // Shiraz is picked by its index in cities_fa, and that same index is what gets stored
        // under city.
        int shiraz = Arrays.asList(fa).indexOf("شیراز");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(shiraz);

        assertEquals(shiraz, App.preferences.getInt("city", 95));
        assertEquals("شیراز", App.preferences.getString("city_name", null));
        assertEquals("Shiraz", App.preferences.getString("city_en", null));
        assertEquals("29.5918", App.preferences.getString("city_lat", null));
        assertEquals("52.5837", App.preferences.getString("city_lng", null));
        assertEquals("شیراز", text(chooser, R.id.txtCityCityName));
        // a name built at run time finds its own city, not the first one
        CityData cities = new CityData(fa, app.getResources().getStringArray(R.array.cities_en),
                app.getResources().getStringArray(R.array.cities_lat), app.getResources().getStringArray(R.array.cities_lng));
        // new String makes a separate instance, so the lookup has to compare contents, not
        // references.
        assertEquals("Shiraz", cities.getEnglishName(new String("شیراز")));
        // The returned latitude is compared with its first character dropped.
        assertEquals("29.5918", cities.getLatitude(new String("Shiraz"), true).substring(1));

        chooser.findViewById(R.id.btnOk).performClick();
        Intent next = shadowOf(chooser).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
        assertTrue(chooser.isFinishing());
        // The main screen is built from the intent the chooser started, as the system would build
        // it.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, next).setup().get();
        assertEquals("شیراز", text(main, R.id.txtCityName));
    }

    @Test
    public void gpsFixAfterPermissionStoresTypedNameWithItsCoordinates() {
        ActivityCityChooser chooser = Robolectric.buildActivity(ActivityCityChooser.class).setup().get();
        ((TextView) chooser.findViewById(R.id.aCTxtCityName)).setText("روستای من");
        // With a name typed, tapping the hint asks for fine location under request code 10001.
        chooser.findViewById(R.id.txtCityHint).performClick();
        assertEquals(10001, shadowOf(chooser).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(chooser).getLastRequestedPermission().requestedPermissions[0]);

        // The grant is recorded in the shadow application before the result is delivered.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        chooser.onRequestPermissionsResult(10001, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(36.3);
        fix.setLongitude(59.6);
        // Simulated fixes reach listeners through the main looper, so it is idled.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        // A GPS city is stored with index 1000, the typed name and the fix's coordinates.
        assertEquals(1000, App.preferences.getInt("city", 95));
        assertEquals("روستای من", App.preferences.getString("city_name", null));
        assertEquals("36.3", App.preferences.getString("city_lat", null));
        assertEquals("59.6", App.preferences.getString("city_lng", null));
        assertTrue(chooser.isFinishing());

        // the GPS stops with the first fix
        fix.setLatitude(37.0);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("36.3", App.preferences.getString("city_lat", null));
    }

    @Test
    public void weatherShowsServerForecastCachesItAndReusesFreshCache() throws Exception {
        // Port 0 lets the system choose a free port, which is read back for the weather_server
        // preference.
        HttpServer server = WeatherServer.start(0);
        String daily;
        try {
            App.preferences.edit().putString("weather_server", "http://127.0.0.1:" + server.getAddress().getPort())
                    .commit();
            ActivityWeather weather = Robolectric.buildActivity(ActivityWeather.class).setup().get();
            // Building the activity sends the request; the success toast shows the answer has
            // arrived.
            idleUntilToast();
            assertEquals("اطلاعات به روز شد", ShadowToast.getTextOfLatestToast());

            daily = App.preferences.getString("TehranWeatherDaily", null);
            JSONObject day0 = new JSONObject(daily).getJSONArray("list").getJSONObject(0);
            // The main maximum is day 0's maximum cut to an int, while the daily minimum keeps its
            // decimals.
            assertEquals(fa("" + (int) day0.getJSONObject("temp").getDouble("max")),
                    text(weather, R.id.txtWeatherMainMaxNumber));
            assertEquals(fa("" + day0.getJSONObject("temp").getDouble("min")),
                    text(weather, R.id.txtWeatherDailyNumberMinDay0));
            assertEquals(AppHelper.getInstance().translateWeatherDescription(
                    day0.getJSONArray("weather").getJSONObject(0).getString("description")),
                    text(weather, R.id.txtWeatherDscDay0));
            // No lowercase Latin letters remain, so the English description was translated.
            assertTrue(text(weather, R.id.txtWeatherMainDsc).matches("[^a-z]+"));
            assertTrue(text(weather, R.id.txtWeatherDateDscDay5).length() > 0);
            assertTrue(text(weather, R.id.txtWeatherDailyNumberMaxDay5).length() > 0);
            assertTrue(App.preferences.getString("TehranWeatherHourly", null).contains("dt_txt"));
            // The fetch time was stamped within the last minute.
            assertTrue(App.preferences.getLong("TehranweatherTime", 0) > System.currentTimeMillis() - 60000);
        } finally {
            server.stop(0);
        }

        // Under three hours old: shown as cached, no request (the server is gone, so one would fail)
        ShadowToast.reset();
        // The cache is edited to a maximum of 40.7 and backdated 170 minutes, which is under three
        // hours.
        String edited = daily.replaceFirst("\"max\":[-0-9.]+", "\"max\":40.7");
        App.preferences.edit().putString("TehranWeatherDaily", edited)
                .putLong("TehranweatherTime", System.currentTimeMillis() - 170 * 60 * 1000L).commit();
        ActivityWeather cached = Robolectric.buildActivity(ActivityWeather.class).setup().get();
        // 40.7 shows as ۴۰, proving the screen read the edited cache.
        assertEquals("۴۰", text(cached, R.id.txtWeatherMainMaxNumber));
        // This gives a request time to fail and post a toast; no toast means no request was sent.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void refusedRequestLeavesCacheAndSaysUpdateFailed() throws Exception {
        HttpServer server = WeatherServer.start(0);
        try {
            // A GPS fix with no typed name stores an empty city_en, a request that names no city
            App.preferences.edit().putString("weather_server", "http://127.0.0.1:" + server.getAddress().getPort())
                    .putString("city_en", "").putString("WeatherDaily", DAILY)
                    .putString("WeatherHourly", HOURLY).commit();
            ActivityWeather weather = Robolectric.buildActivity(ActivityWeather.class).setup().get();
            // The cached 31.5 shows as ۳۱ before any answer arrives.
            assertEquals("۳۱", text(weather, R.id.txtWeatherMainMaxNumber));
            idleUntilToast();
            assertEquals("خطا در به روز کردن اطلاعات", ShadowToast.getTextOfLatestToast());
            // A failed update leaves both cached texts as they were.
            assertEquals(DAILY, App.preferences.getString("WeatherDaily", null));
            assertEquals(HOURLY, App.preferences.getString("WeatherHourly", null));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void widgetShowsDateCityEventAndCachedWeather() throws Exception {
        // The Mashhad cache is fresh, so the widget's first update needs no request.
        App.preferences.edit().putString("city_name", "مشهد").putString("city_en", "Mashhad")
                .putString("MashhadWeatherDaily", DAILY).putString("MashhadWeatherHourly", HOURLY)
                .putLong("MashhadweatherTime", System.currentTimeMillis()).commit();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // as on a device, each update replaces the widget's views
        shadowOf(manager).setAlwaysRecreateViewsDuringUpdate(true);
        // Creating one widget runs an update with the app_widget layout; id is the widget read
        // back afterwards.
        int id = shadowOf(manager).createWidgets(AppWidget.class, R.layout.app_widget, 1)[0];
        View widget = shadowOf(manager).getViewFor(id);

        CalendarDate today = new CalendarDate();
        DataStore persian = DateConverter.gregorianToPersian(today);
        assertEquals(fa("" + persian.getDay()), text(widget, R.id.txtWidgetDayOfMonth));
        assertEquals(persian.getMonthName() + " " + fa("" + persian.getYear()), text(widget, R.id.txtWidgetMonth));
        assertEquals(fa(today.getDay() + " ") + today.getMonthName() + fa(" " + today.getYear()),
                text(widget, R.id.txtWidgetGeorgianDate));
        assertEquals(CalendarDate.weekdayNames[today.getDayOfWeek()], text(widget, R.id.txtWidgetDayOfWeek));
        assertEquals("مشهد", text(widget, R.id.txtWidgetCityName));
        DayEvent event = AppHelper.getInstance().getEvent(persian);
        // On a day with no event the event line shows a fixed text.
        assertEquals(event == null ? "مناسبتی وجود ندارد" : event.getTitle(), text(widget, R.id.txtWidgetCalendarInfo));
        assertEquals("۳۱.۵", text(widget, R.id.txtWidgetMaxTemp));
        assertEquals("۲۰.۲۵", text(widget, R.id.txtWidgetMinTemp));
        assertEquals("آسمان صاف", text(widget, R.id.txtWidgetDsc));

        // The click starts the main screen through the application, not through an activity.
        widget.findViewById(R.id.rvlWidgetMainLayout).performClick();
        assertEquals(ActivityMain.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // A stale cache is fetched again; the answer keeps the date shown
        HttpServer server = WeatherServer.start(0);
        try {
            App.preferences.edit().putString("weather_server", "http://127.0.0.1:" + server.getAddress().getPort())
                    .putLong("MashhadweatherTime", 0).commit();
            new AppWidget().onUpdate(app, manager, new int[]{id});
            long deadline = System.currentTimeMillis() + 10000;
            // Waits until the maximum changes from the cached ۳۱.۵, which shows the answer was
            // applied.
            while (text(shadowOf(manager).getViewFor(id), R.id.txtWidgetMaxTemp).equals("۳۱.۵")) {
                assertTrue("no answer from the weather server", System.currentTimeMillis() < deadline);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } finally {
            server.stop(0);
        }
        // Views are rebuilt on every update, so a date still shown here means the update from the
        // answer set it again.
        assertEquals(fa("" + persian.getDay()), text(shadowOf(manager).getViewFor(id), R.id.txtWidgetDayOfMonth));
    }

    @Test
    public void weatherDataLabelsDaysFromTodayAndLeavesMissingFieldsEmpty() throws JSONException {
        WeatherData data = new WeatherData(DAILY, HOURLY);
        // Day 0 gets today's weekday name and day 1 the next one; dow % 7 + 1 wraps 7 round to 1.
        int dow = new CalendarDate().getDayOfWeek();
        assertEquals(CalendarDate.weekdayNames[dow], data.getDaily().getDay0().getLabel());
        assertEquals(CalendarDate.weekdayNames[dow % 7 + 1], data.getDaily().getDay1().getLabel());

        // Day 1 lacks pressure and everything after it; the hourly entry lacks its weather
        assertEquals(30.0, data.getDaily().getDay1().getTempMax(), 0);
        assertEquals(0.0, data.getDaily().getDay1().getHumidity(), 0);
        assertNull(data.getDaily().getDay1().getDescription());
        // The list has only two days, so day 2 is null.
        assertNull(data.getDaily().getDay2());
        assertEquals(25.5, data.getThreeHourly().getEntry0().getTemp(), 0);
        assertNull(data.getThreeHourly().getEntry0().getIcon());
        try {
            // A text without a list makes the constructor throw JSONException.
            new WeatherData("{}", HOURLY);
            fail("a text without a list is refused");
        } catch (JSONException expected) {
        }
    }
}
