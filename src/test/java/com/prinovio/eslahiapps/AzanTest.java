/*
 * Robolectric tests for the prayer-time tab, the service's foreground notification, azan and
 * pre-azan alarm scheduling, the azan, warning and player screens, and repeating alarms. Every
 * test works against App.preferences and App.alarmManager, and setUp first stores Tehran as the
 * city. setClock moves the JVM default zone so the clock reads a chosen time. It also stores a
 * longitude whose sun matches that clock, which lets the scheduling tests check alarm windows
 * relative to now, and tearDown puts the zone back. onlyAlarm checks that the scheduler left
 * exactly one pending alarm and returns its intent, so a test can check the alarm's type and
 * target.
 */
package com.prinovio.eslahiapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinovio.eslahiapps.calendar.CalendarDate;
import com.prinovio.eslahiapps.calendar.DataStore;
import com.prinovio.eslahiapps.calendar.DateConverter;
import com.prayertimes.Coordinates;
import com.prayertimes.DateFormatter;
import com.prayertimes.PrayerName;
import com.prayertimes.PrayerTimeOfDay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class AzanTest {

    /**
     * One hour in milliseconds, used for the alarm windows and the zone offsets.
     */
    private static final long HOUR = 3600000L;
    /**
     * JUnit builds a new instance for each test, so this is read before setClock or the test
     * changes the JVM-wide default, and tearDown can restore it.
     */
    private final TimeZone savedZone = TimeZone.getDefault();
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHelper helper = AppHelper.getInstance();
    /**
     * The digit set the helper formats numbers with; expected strings are built with the same set
     * so they match what the screens show.
     */
    private final char[] digits = helper.getDigits(app);

    @Before
    public void setUp() {
        // Each test starts with Tehran, whose name the azan screen shows and whose coordinates the
        // prayer times use.
        storeCity(35.6892, 51.3890);
        // Any data source, including the 16 zero bytes chosenMoazzen writes, is reported as a 1000
        // ms clip with no preparation delay, so the shadow player can prepare and play it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        // The default zone is shared by the whole process, so a test zone left in place would
        // shift the clock of every later test.
        TimeZone.setDefault(savedZone);
    }

    /**
     * Coordinates are stored as strings; the name is always Tehran's, even when setClock stores
     * other coordinates.
     */
    private static void storeCity(double lat, double lng) {
        App.preferences.edit().putString("city_name", "تهران")
                .putString("city_lat", "" + lat).putString("city_lng", "" + lng).commit();
    }

    /**
     * Moves the default zone so the clock reads this weekday (0: any) and time now; the stored
     * city's longitude keeps its sun in step with that clock. Returns now.
     */
    private static long setClock(int dayOfWeek, int hour, int minute) {
        // UTC first, so wall and now are compared on the same scale.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Calendar wall = Calendar.getInstance();
        if (dayOfWeek != 0) {
            // DAY_OF_WEEK moves the date within the current week, so the offset can span several
            // days.
            wall.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        }
        wall.set(Calendar.HOUR_OF_DAY, hour);
        wall.set(Calendar.MINUTE, minute);
        wall.set(Calendar.SECOND, 0);
        wall.set(Calendar.MILLISECOND, 0);
        // Example: at 07:20:15 UTC a request for 13:00 gives an offset of 5 h 39 min 45 s, and
        // with the new zone now reads exactly 13:00:00.
        long now = System.currentTimeMillis();
        long offset = wall.getTimeInMillis() - now;
        // With no weekday asked for, the nearest such time is used: 13:00 asked at 23:00 UTC gives
        // +14 h, which becomes -10 h, so the offset stays within half a day.
        if (dayOfWeek == 0 && Math.abs(offset) > 12 * HOUR) {
            offset -= Math.signum(offset) * 24 * HOUR;
        }
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "test"));
        // Fifteen degrees per hour of offset puts local solar time on the clock; +6 h gives
        // longitude 90. IEEEremainder folds offsets of several days into -12..12 hours, so the
        // longitude stays within ±180.
        storeCity(35.7, Math.IEEEremainder(offset / (double) HOUR, 24) * 15);
        return now;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Turns a shown time such as ۱۲:۱۵ into minutes after midnight, 735, mapping Extended
     * Arabic-Indic digits to ASCII first so the times can be ordered.
     */
    private static int minutes(String localTime) {
        StringBuilder s = new StringBuilder();
        for (char ch : localTime.toCharArray()) {
            s.append(ch >= '۰' && ch <= '۹' ? (char) ('0' + ch - '۰') : ch);
        }
        String[] parts = s.toString().split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    /** The one pending alarm: its time lies between from and to; returns the intent it starts. */
    private static Intent onlyAlarm(long from, long to) {
        // Both bounds are exclusive; peekNextScheduledAlarm leaves the alarm in the shadow's list.
        ShadowAlarmManager alarms = shadowOf(App.alarmManager);
        assertEquals(1, alarms.getScheduledAlarms().size());
        long at = alarms.peekNextScheduledAlarm().getTriggerAtMs();
        assertTrue(at + " not in " + from + ".." + to, at > from && at < to);
        return shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
    }

    private File chosenMoazzen(String key) throws Exception {
        // Writes a 16-byte file into the app's sound folder and stores its file name under key, so
        // the screens tied to that key find it.
        File file = new File(App.doaDirPath + key + ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[16]);
        }
        App.preferences.edit().putString(key, file.getName()).commit();
        return file;
    }

    // Job 3 with the rule: Tehran on 1 Farvardin 1403 (20 March 2024), solar noon about 12:12
    @Test
    public void prayTabShowsSixOrderedTimesOfStoredCityForShownDay() {
        // Shown times follow the default zone, so Tehran's zone is set before the activity is
        // built.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tehran"));
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // A fixed day keeps the expected Dhuhr the same whenever the test runs.
        main.showDate(new DataStore(1403, 1, 1));
        main.findViewById(R.id.btn_pray).performClick();

        assertEquals(View.VISIBLE, main.findViewById(R.id.prayTab).getVisibility());
        // Strictly rising times prove the six labels are filled in their prayer order.
        int last = -1;
        for (int id : new int[]{R.id.txtImsak, R.id.txtSunrise, R.id.txtDhuhr, R.id.txtSunset,
                R.id.txtMaghrib, R.id.txtMidnight}) {
            int time = minutes(text(main, id));
            assertTrue(text(main, id), time > last);
            last = time;
        }
        // 732 minutes, with 3 minutes of slack either way.
        assertEquals(12 * 60 + 12, minutes(text(main, R.id.txtDhuhr)), 3);
    }

    // Job 4
    @Test
    public void serviceShowsTodaysPersianDateInForegroundNotification() {
        // The service goes through create and then startCommand before its notification is read.
        AppService service = Robolectric.buildService(AppService.class).create().startCommand(0, 1).get();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        DataStore today = DateConverter.gregorianToPersian(new CalendarDate());
        // The notification's channel has to exist on the manager, or the notification would not
        // show on Android 8 and later.
        assertNotNull(((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE))
                .getNotificationChannel(notification.getChannelId()));
        // The icon is looked up by name: on day 12 it is the drawable named day12.
        assertEquals(app.getResources().getIdentifier("day" + today.getDay(), "drawable", app.getPackageName()),
                notification.icon);
        // Inflating the remote views checks the layout the user sees, not just the notification's
        // fields.
        View view = notification.contentView.apply(app, null);
        assertEquals(notification.icon, shadowOf(((ImageView) view.findViewById(R.id.noti_image)).getDrawable())
                .getCreatedFromResId());
        assertEquals(helper.formatNumber(today.getDay(), digits),
                ((TextView) view.findViewById(R.id.txtNotiDay)).getText().toString());
        // the azan alarm is scheduled as the service starts
        assertEquals(ActivityAzan.class.getName(), shadowOf(shadowOf(App.alarmManager).peekNextScheduledAlarm()
                .operation).getSavedIntent().getComponent().getClassName());
    }

    // Job 5, scheduling: the next enabled azan today, else tomorrow's first, else none
    @Test
    public void nextAzanIsTodaysNextEnabledElseTomorrowsFirstElseNone() {
        // setClock's longitude puts solar noon near 12:00, so at 13:00 Dhuhr has passed and
        // Maghrib is some hours away.
        long now = setClock(0, 13, 0);

        // Dhuhr has passed, Maghrib comes in the evening
        AzanScheduler.setNextAzanAlarm();
        // Maghrib falls between 17:00 and 20:00 local time; type 2 is Maghrib's index in the azan
        // screen's titles.
        Intent azan = onlyAlarm(now + 4 * HOUR, now + 7 * HOUR);
        assertEquals(ActivityAzan.class.getName(), azan.getComponent().getClassName());
        assertEquals(2, azan.getIntExtra("type", -1));

        // Each azan counts as on until its switch is turned off here; with Maghrib off, the next
        // is tomorrow's morning azan, type 0, between 03:00 and 06:00.
        App.preferences.edit().putBoolean("azan_maghrib_switch", false).commit();
        AzanScheduler.setNextAzanAlarm();
        assertEquals(0, onlyAlarm(now + 14 * HOUR, now + 17 * HOUR).getIntExtra("type", -1));

        App.preferences.edit().putBoolean("azan_sobh_switch", false).putBoolean("azan_zohr_switch", false).commit();
        // Each call leaves at most one alarm, as onlyAlarm's count shows, and with every switch
        // off the earlier alarm is gone as well.
        AzanScheduler.setNextAzanAlarm();
        assertTrue(shadowOf(App.alarmManager).getScheduledAlarms().isEmpty());
    }

    // Job 5, screen: type, city, dates and times; the chosen moazzen plays, else the bundled sound
    @Test
    public void azanScreenShowsItsPrayerAndPlaysChosenElseBundledSound() throws Exception {
        // Only the Dhuhr azan gets a chosen voice, so the other two types show what plays without
        // one.
        File chosen = chosenMoazzen("moazzen_zohr");
        // Expected times use the same calculation parameters and Tehran's coordinates for today,
        // so they match the screen on any date.
        Map<PrayerName, PrayerTimeOfDay> times = new DateFormatter(helper.getCalculationParameters(app))
                .getPrayerTimes(new Date(), new Coordinates(35.6892, 51.3890));
        String[] titles = {"اذان صبح", "اذان ظهر", "اذان مغرب"};
        for (int type = 0; type < 3; type++) {
            ActivityAzan azan = Robolectric.buildActivity(ActivityAzan.class,
                    new Intent(app, ActivityAzan.class).putExtra("type", type)).setup().get();

            assertEquals(titles[type], text(azan, R.id.txtAzanType));
            assertEquals("به افق تهران", text(azan, R.id.txtAzanCity));
            // Element 4 of the helper's date parts is what the lunar date label shows.
            assertEquals(helper.getDateParts(new CalendarDate(), digits)[4], text(azan, R.id.txtAzanGhamariDate));
            // The morning label holds the Imsak time.
            assertEquals(helper.formatPrayerTime(times.get(PrayerName.Imsak), digits, null), text(azan, R.id.txtAzanSobh));
            assertEquals(helper.formatPrayerTime(times.get(PrayerName.Dhuhr), digits, null), text(azan, R.id.txtAzanZohr));
            assertEquals(helper.formatPrayerTime(times.get(PrayerName.Maghrib), digits, null), text(azan, R.id.txtAzanMaghrib));
            assertTrue(azan.player.isPlaying());
            // The chosen file is the data source only for type 1; types 0 and 2 play from some
            // other source.
            assertEquals(type == 1, DataSource.toDataSource(chosen.getAbsolutePath())
                    .equals(shadowOf(azan.player).getDataSource()));
        }
        chosen.delete();
    }

    // Job 5, screen: the button stops and resumes the sound; closing it lets the screen sleep and
    // the lock screen come back when the screen goes off
    @Test
    public void azanScreenResumesSoundAndReleasesWakeAndKeyguardLocks() {
        // The locks are static on AzanScheduler; clearing them means the lock read after teardown
        // comes from this run and not from an earlier test.
        AzanScheduler.wakeLock = null;
        AzanScheduler.keyguardLock = null;
        ActivityController<ActivityAzan> controller = Robolectric.buildActivity(ActivityAzan.class,
                new Intent(app, ActivityAzan.class).putExtra("type", 1)).setup();
        ActivityAzan azan = controller.get();
        // as on a device, a call the player's state does not allow puts it in its error state
        shadowOf(azan.player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // The first click pauses and the second resumes; under EMULATE, a resume that called start
        // from a state not allowed would leave the player in its error state and not playing.
        azan.findViewById(R.id.fabAzan).performClick();
        assertFalse(azan.player.isPlaying());
        azan.findViewById(R.id.fabAzan).performClick();
        assertTrue(azan.player.isPlaying());
        // The wake lock is still held while the screen is up.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        controller.pause().stop().destroy();
        // Tearing the activity down releases the wake lock.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        KeyguardManager.KeyguardLock lock = AzanScheduler.keyguardLock;
        // After destroy the keyguard lock stays disabled, so the lock screen remains off until the
        // screen goes dark.
        assertFalse(shadowOf(lock).isEnabled());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The broadcast is delivered on the paused main looper, so the looper is idled before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(lock).isEnabled());
    }

    // Job 6, scheduling: the warning goes off its minutes before the next enabled prayer
    @Test
    public void preAzanWarningIsMinutesBeforeNextEnabledPrayerElseTomorrowsElseNone() {
        long now = setClock(0, 13, 0);
        // Warnings have their own switches and minutes: the Dhuhr and Maghrib warnings are on, the
        // Maghrib one at 10 minutes.
        App.preferences.edit().putBoolean("hoshdar_zohr_switch", true)
                .putBoolean("hoshdar_maghrib_switch", true).putString("hoshdar_maghrib_minute", "10").commit();
        // The morning and Dhuhr azans are turned off so that the azan alarm falls on Maghrib and
        // gives its time.
        App.preferences.edit().putBoolean("azan_sobh_switch", false).putBoolean("azan_zohr_switch", false).commit();
        AzanScheduler.setNextAzanAlarm();
        // getNextScheduledAlarm also takes the azan alarm off the shadow's list, so the single
        // alarm onlyAlarm finds next is the warning.
        long maghrib = shadowOf(App.alarmManager).getNextScheduledAlarm().getTriggerAtMs();

        AzanScheduler.checkPreAzanAndSetAlarm();
        // Ten minutes before Maghrib, with a minute of slack either side; type 3 is Maghrib's line
        // on the warning screen.
        Intent warning = onlyAlarm(maghrib - 11 * 60000, maghrib - 9 * 60000);
        assertEquals(ActivityPreAzan.class.getName(), warning.getComponent().getClassName());
        assertEquals(3, warning.getIntExtra("type", -1));
        assertEquals(10, warning.getIntExtra("minute", -1));

        App.preferences.edit().putBoolean("hoshdar_maghrib_switch", false).commit();
        AzanScheduler.checkPreAzanAndSetAlarm();
        // The Dhuhr warning is still set although its azan is off: tomorrow near 12:00, 22 to 24
        // hours after 13:00, type 2.
        assertEquals(2, onlyAlarm(now + 22 * HOUR, now + 24 * HOUR).getIntExtra("type", -1));

        App.preferences.edit().putBoolean("hoshdar_zohr_switch", false).commit();
        AzanScheduler.checkPreAzanAndSetAlarm();
        // The morning and midnight warnings are not yet on, so no alarm is left.
        assertTrue(shadowOf(App.alarmManager).getScheduledAlarms().isEmpty());

        // With the clock an hour ahead of the sun, midnight falls after 00:00: at 20:00 tonight's
        // comes before tomorrow's morning warning
        now = setClock(0, 20, 0);
        // Fifteen degrees further west puts the sun an hour behind the clock, and IEEEremainder
        // keeps the longitude within ±180.
        storeCity(35.7, Math.IEEEremainder(Double.parseDouble(App.preferences.getString("city_lng", null)) - 15, 360));
        App.preferences.edit().putBoolean("hoshdar_sobh_switch", true).putBoolean("hoshdar_shab_switch", true).commit();
        AzanScheduler.checkPreAzanAndSetAlarm();
        // Midnight is type 4, between 23:00 and 01:00, ahead of the morning warning that is also
        // on.
        assertEquals(4, onlyAlarm(now + 3 * HOUR, now + 5 * HOUR).getIntExtra("type", -1));
    }

    // Job 6, screen: the countdown line per type, the lunar date, and the warning sound
    @Test
    public void preAzanScreenCountsDownToItsPrayer() {
        // Type 1 is sunrise and is sent with 0 minutes; its line shows no count.
        String[] lines = {"10 دقیقه مانده تا اذان صبح", "طلوع آفتاب", "10 دقیقه مانده تا اذان ظهر",
                "10 دقیقه مانده تا اذان مغرب", "10 دقیقه مانده تا نیمه شب شرعی"};
        for (int type = 0; type < 5; type++) {
            ActivityPreAzan preAzan = Robolectric.buildActivity(ActivityPreAzan.class,
                    new Intent(app, ActivityPreAzan.class).putExtra("type", type)
                            .putExtra("minute", type == 1 ? 0 : 10)).setup().get();

            assertEquals(lines[type], text(preAzan, R.id.txtPreAzanType));
            assertEquals(helper.getDateParts(new CalendarDate(), digits)[4], text(preAzan, R.id.txtPreAzanGhamariDate));
            // Five characters, a time in HH:mm form.
            assertEquals(5, text(preAzan, R.id.txtPreAzanZohr).length());
            assertTrue(preAzan.player.isPlaying());
        }
    }

    // Job 8
    @Test
    public void playerPlaysChosenMoazzenAndSavesVolumeOnExit() throws Exception {
        File chosen = chosenMoazzen("moazzen_maghrib");
        ActivityController<ActivityPlayer> controller = Robolectric.buildActivity(ActivityPlayer.class,
                new Intent(app, ActivityPlayer.class).putExtra("key", "moazzen_maghrib")
                        .putExtra("value", chosen.getName()).putExtra("name", "موذن زاده")).setup();
        ActivityPlayer player = controller.get();
        // The player field is read by reflection to reach the MediaPlayer the activity holds.
        MediaPlayer media = ReflectionHelpers.getField(player, "player");

        assertEquals("موذن زاده", text(player, R.id.txtMozzenName));
        assertTrue(media.isPlaying());
        // The file named in the value extra is the one that plays.
        assertEquals(DataSource.toDataSource(chosen.getAbsolutePath()), shadowOf(media).getDataSource());
        player.findViewById(R.id.imgPlayPause).performClick();
        assertFalse(media.isPlaying());
        player.findViewById(R.id.imgVolumeUp).performClick();
        player.findViewById(R.id.imgVolumeUp).performClick();
        // Teardown is where the volume gets saved, here under volume_maghrib for the
        // moazzen_maghrib key.
        controller.pause().stop().destroy();

        // After the two steps up the saved volume is 0.7.
        assertEquals(0.7f, App.preferences.getFloat("volume_maghrib", 0f), 0.001f);
        chosen.delete();
    }

    // AlarmFile: on Tuesday at 10:00 an 08:30 alarm set only for Thursday is next on Thursday 08:30
    @Test
    public void repeatingAlarmMovesToItsNextWeekday() {
        // setClock puts Tuesday 10:00 in the current week, so the test holds on any real date.
        long now = setClock(Calendar.TUESDAY, 10, 0);
        // Alarm 7's fields sit under keys ending in 7; day57 is the only day flag set, and the
        // assertions tie it to Thursday.
        App.preferences.edit().putString("title7", "کلاس").putInt("hour7", 8).putInt("minute7", 30)
                .putBoolean("day57", true).commit();

        Calendar next = new AlarmFile("7").getCalendar();
        assertEquals(Calendar.THURSDAY, next.get(Calendar.DAY_OF_WEEK));
        // Tuesday 10:00 to Thursday 08:30 is 24 + 22.5 = 46.5 hours, checked to within a minute.
        assertEquals(46.5 * HOUR, next.getTimeInMillis() - now, 60000);

        // the clocks go forward an hour tonight: the alarm keeps its 08:30
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // Same raw offset, plus an hour of daylight saving from 01:00 tomorrow until six months
        // later, so the jump falls between now and the alarm.
        TimeZone.setDefault(new SimpleTimeZone(TimeZone.getDefault().getRawOffset(), "dst",
                tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH), 0, (int) HOUR,
                (tomorrow.get(Calendar.MONTH) + 6) % 12, 1, 0, (int) HOUR));
        next = new AlarmFile("7").getCalendar();
        assertEquals(Calendar.THURSDAY, next.get(Calendar.DAY_OF_WEEK));
        // The wall time stays 08:30, so the time from now is one hour shorter than the 46.5 hours
        // before.
        assertEquals(8, next.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, next.get(Calendar.MINUTE));
    }
}
