/*
 * Schedules the app's alarms through the shared App.alarmManager: one pre-azan warning, one azan
 * and one user alarm, each as an activity PendingIntent under its own request code (12411, 12401,
 * 12431), so scheduling again replaces the earlier alarm of that kind. The prayer methods compute
 * today's times from AppHelper's coordinates and calculation parameters and schedule the first
 * enabled prayer still ahead. If none is ahead, they take the first enabled one of tomorrow, and
 * they cancel when none is enabled. The alarm-file methods scan App.alarmDirPath, delete exact
 * alarms whose time has passed, then schedule the earliest remaining file. Static helpers also
 * hold a screen-on wake lock and a keyguard lock shared by all callers, move files and check for
 * installed packages.
 */
package com.prinovio.eslahiapps;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.util.Log;

import com.prayertimes.Coordinates;
import com.prayertimes.DateFormatter;
import com.prayertimes.PrayerName;
import com.prayertimes.PrayerTimeOfDay;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class AzanScheduler {

    /**
     * One wake lock shared by every caller; it is created on first use and reused afterwards.
     */
    static PowerManager.WakeLock wakeLock;
    /**
     * Non-null only between a disableKeyguard call and the next screen-off broadcast, which
     * re-enables the keyguard and clears it.
     */
    static KeyguardManager.KeyguardLock keyguardLock;

    /**
     * Checks the five warnings in a fixed order (Imsak, Sunrise, Dhuhr, Maghrib, Midnight, type
     * keys 0 to 4) and schedules only the first enabled one whose warning time is still ahead,
     * then returns. Because every warning shares one PendingIntent, the last call leaves exactly
     * one pending warning, and the caller must call again after it fires to reach the next.
     */
    public static void checkPreAzanAndSetAlarm() {
        boolean isAnyPreAzanSettingSet = false;

        AppHelper appHelper = AppHelper.getInstance();
        Coordinates coordinates = appHelper.getCoordinates(App.appContext);
        DateFormatter dateFormatter = new DateFormatter(appHelper.getCalculationParameters(App.appContext));
        Map<PrayerName, PrayerTimeOfDay> timesMap = dateFormatter.getPrayerTimes(new Date(System.currentTimeMillis()), coordinates);

        // Records that at least one warning is enabled even when its time has passed, so the
        // tomorrow branch below knows there is something to schedule.
        if (App.preferences.getBoolean("hoshdar_sobh_switch", false)) {
            isAnyPreAzanSettingSet = true;
            // The minute preference is stored as a string and must parse as a decimal integer;
            // parseInt throws NumberFormatException on anything else.
            int preAzanSafeTime = Integer.parseInt(App.preferences.getString("hoshdar_sobh_minute", "5"));
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, timesMap.get(PrayerName.Imsak).getHour());
            calendar.set(Calendar.MINUTE, timesMap.get(PrayerName.Imsak).getMinute());
            calendar.set(Calendar.SECOND, 0);
            // Subtracts the offset in milliseconds. Example: Imsak 04:30 with offset 5 gives 04:30
            // minus 300000 ms, that is 04:25 today.
            calendar.setTimeInMillis(calendar.getTimeInMillis() - preAzanSafeTime * 60 * 1000);

            // A warning time equal to or before now is skipped, and the next enabled prayer is
            // tried.
            if (calendar.after(Calendar.getInstance())) {
                Log.d("dddddd", "CheckPreAzanAndSetAlarm: sobh");
                setPreAzanAlarm(0, calendar, preAzanSafeTime);
                return;
            }
        }
        if (App.preferences.getBoolean("hoshdar_toloo_switch", false)) {
            isAnyPreAzanSettingSet = true;
            int preAzanSafeTime = Integer.parseInt(App.preferences.getString("hoshdar_toloo_minute", "5"));
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, timesMap.get(PrayerName.Sunrise).getHour());
            calendar.set(Calendar.MINUTE, timesMap.get(PrayerName.Sunrise).getMinute());
            calendar.set(Calendar.SECOND, 0);
            calendar.setTimeInMillis(calendar.getTimeInMillis() - preAzanSafeTime * 60 * 1000);

            if (calendar.after(Calendar.getInstance())) {
                Log.d("dddddd", "CheckPreAzanAndSetAlarm: toloo");
                setPreAzanAlarm(1, calendar, preAzanSafeTime);
                return;
            }
        }
        if (App.preferences.getBoolean("hoshdar_zohr_switch", false)) {
            isAnyPreAzanSettingSet = true;
            int preAzanSafeTime = Integer.parseInt(App.preferences.getString("hoshdar_zohr_minute", "5"));
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, timesMap.get(PrayerName.Dhuhr).getHour());
            calendar.set(Calendar.MINUTE, timesMap.get(PrayerName.Dhuhr).getMinute());
            calendar.set(Calendar.SECOND, 0);
            calendar.setTimeInMillis(calendar.getTimeInMillis() - preAzanSafeTime * 60 * 1000);

            if (calendar.after(Calendar.getInstance())) {
                Log.d("dddddd", "CheckPreAzanAndSetAlarm: zohr");
                setPreAzanAlarm(2, calendar, preAzanSafeTime);
                return;
            }
        }
        if (App.preferences.getBoolean("hoshdar_maghrib_switch", false)) {
            isAnyPreAzanSettingSet = true;
            int preAzanSafeTime = Integer.parseInt(App.preferences.getString("hoshdar_maghrib_minute", "5"));
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, timesMap.get(PrayerName.Maghrib).getHour());
            calendar.set(Calendar.MINUTE, timesMap.get(PrayerName.Maghrib).getMinute());
            calendar.set(Calendar.SECOND, 0);
            calendar.setTimeInMillis(calendar.getTimeInMillis() - preAzanSafeTime * 60 * 1000);

            if (calendar.after(Calendar.getInstance())) {
                Log.d("dddddd", "CheckPreAzanAndSetAlarm: maghrib");
                Log.d("dddddd", "CheckPreAzanAndSetAlarm: hour = " + calendar.get(Calendar.HOUR_OF_DAY));
                Log.d("dddddd", "CheckPreAzanAndSetAlarm: minute = " + calendar.get(Calendar.MINUTE));
                setPreAzanAlarm(3, calendar, preAzanSafeTime);
                return;
            }
        }
        // Midnight may fall after 00:00, unlike the other four prayers, which is why only this
        // block can move to the next date.
        if (App.preferences.getBoolean("hoshdar_shab_switch", false)) {
            isAnyPreAzanSettingSet = true;
            int preAzanSafeTime = Integer.parseInt(App.preferences.getString("hoshdar_shab_minute", "5"));
            Calendar calendar = Calendar.getInstance();
            // The Midnight time is placed on today's date. If it falls after 00:00 and is past
            // there, it is tonight's, so it moves to tomorrow's date.
            calendar.set(Calendar.HOUR_OF_DAY, timesMap.get(PrayerName.Midnight).getHour());
            calendar.set(Calendar.MINUTE, timesMap.get(PrayerName.Midnight).getMinute());
            calendar.set(Calendar.SECOND, 0);
            calendar.setTimeInMillis(calendar.getTimeInMillis() - preAzanSafeTime * 60 * 1000);
            // Example: Midnight 00:10 with offset 5 gives 00:05 today; at 22:00 that is past and
            // the hour 0 is under 12, so the warning moves to 00:05 tomorrow.
            if (timesMap.get(PrayerName.Midnight).getHour() < 12 && !calendar.after(Calendar.getInstance()))
                calendar.add(Calendar.DATE, 1);

            if (calendar.after(Calendar.getInstance())) {
                Log.d("dddddd", "CheckPreAzanAndSetAlarm: shab");
                setPreAzanAlarm(4, calendar, preAzanSafeTime);
                return;
            }
        }
        // Nothing left for today: schedule the first enabled warning of tomorrow
        if (isAnyPreAzanSettingSet) {
            // Recomputes the times for the moment 24 hours from now, so tomorrow's slightly
            // different prayer times are used.
            timesMap = new DateFormatter(appHelper.getCalculationParameters(App.appContext))
                    .getPrayerTimes(new Date(System.currentTimeMillis() + 24 * 60 * 60 * 1000), coordinates);

            if (App.preferences.getBoolean("hoshdar_sobh_switch", false)) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, timesMap.get(PrayerName.Imsak).getHour());
                calendar.set(Calendar.MINUTE, timesMap.get(PrayerName.Imsak).getMinute());
                calendar.set(Calendar.SECOND, 0);
                int preAzanSafeTime = Integer.parseInt(App.preferences.getString("hoshdar_sobh_minute", "5"));
                calendar.setTimeInMillis(calendar.getTimeInMillis() - preAzanSafeTime * 60 * 1000);
                // The calendar starts on today's date with tomorrow's hour and minute, so adding
                // 24 hours in milliseconds puts it on tomorrow. No check against now is made here,
                // since the time is taken to be ahead by a day.
                calendar.setTimeInMillis(calendar.getTimeInMillis() + 24 * 60 * 60 * 1000);
                Log.d("dddddd", "CheckPreAzanAndSetAlarm: sobh");
                setPreAzanAlarm(0, calendar, preAzanSafeTime);
                return;
            }
            if (App.preferences.getBoolean("hoshdar_toloo_switch", false)) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, timesMap.get(PrayerName.Sunrise).getHour());
                calendar.set(Calendar.MINUTE, timesMap.get(PrayerName.Sunrise).getMinute());
                calendar.set(Calendar.SECOND, 0);
                int preAzanSafeTime = Integer.parseInt(App.preferences.getString("hoshdar_toloo_minute", "5"));
                calendar.setTimeInMillis(calendar.getTimeInMillis() - preAzanSafeTime * 60 * 1000);
                calendar.setTimeInMillis(calendar.getTimeInMillis() + 24 * 60 * 60 * 1000);
                Log.d("dddddd", "CheckPreAzanAndSetAlarm: toloo");
                setPreAzanAlarm(1, calendar, preAzanSafeTime);
                return;
            }
            if (App.preferences.getBoolean("hoshdar_zohr_switch", false)) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, timesMap.get(PrayerName.Dhuhr).getHour());
                calendar.set(Calendar.MINUTE, timesMap.get(PrayerName.Dhuhr).getMinute());
                calendar.set(Calendar.SECOND, 0);
                int preAzanSafeTime = Integer.parseInt(App.preferences.getString("hoshdar_zohr_minute", "5"));
                calendar.setTimeInMillis(calendar.getTimeInMillis() - preAzanSafeTime * 60 * 1000);
                calendar.setTimeInMillis(calendar.getTimeInMillis() + 24 * 60 * 60 * 1000);
                Log.d("dddddd", "CheckPreAzanAndSetAlarm: zohr");
                setPreAzanAlarm(2, calendar, preAzanSafeTime);
                return;
            }
            if (App.preferences.getBoolean("hoshdar_maghrib_switch", false)) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, timesMap.get(PrayerName.Maghrib).getHour());
                calendar.set(Calendar.MINUTE, timesMap.get(PrayerName.Maghrib).getMinute());
                calendar.set(Calendar.SECOND, 0);
                int preAzanSafeTime = Integer.parseInt(App.preferences.getString("hoshdar_maghrib_minute", "5"));
                calendar.setTimeInMillis(calendar.getTimeInMillis() - preAzanSafeTime * 60 * 1000);
                calendar.setTimeInMillis(calendar.getTimeInMillis() + 24 * 60 * 60 * 1000);
                Log.d("dddddd", "CheckPreAzanAndSetAlarm: maghrib");
                setPreAzanAlarm(3, calendar, preAzanSafeTime);
                return;
            }
            // The Midnight warning is reached here only when the four earlier switches are all
            // off.
            if (App.preferences.getBoolean("hoshdar_shab_switch", false)) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, timesMap.get(PrayerName.Midnight).getHour());
                calendar.set(Calendar.MINUTE, timesMap.get(PrayerName.Midnight).getMinute());
                calendar.set(Calendar.SECOND, 0);
                int preAzanSafeTime = Integer.parseInt(App.preferences.getString("hoshdar_shab_minute", "5"));
                calendar.setTimeInMillis(calendar.getTimeInMillis() - preAzanSafeTime * 60 * 1000);
                calendar.setTimeInMillis(calendar.getTimeInMillis() + 24 * 60 * 60 * 1000);
                Log.d("dddddd", "CheckPreAzanAndSetAlarm: shab");
                setPreAzanAlarm(4, calendar, preAzanSafeTime);
                return;
            }
        }
        // Reached only when every warning switch is off. The extras passed here do not matter,
        // because PendingIntent matching ignores extras, so this cancels whatever warning is
        // pending.
        cancelPreAzanAlarm(0, 1);
    }

    /**
     * Cancels the azan alarm set by setAzanAlarm; the type extra does not affect the match, only
     * the component and request code 12401 do.
     */
    private static void cancelAzanAlarm(int prayerTypeKey) {
        Intent intent = new Intent(App.appContext, ActivityAzan.class);
        intent.putExtra("type", prayerTypeKey);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(App.appContext, 12401, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        App.alarmManager.cancel(pendingIntent);
    }

    /**
     * Counterpart of setPreAzanAlarm under request code 12411; any type and minute values cancel
     * the same pending warning.
     */
    private static void cancelPreAzanAlarm(int prayerTypeKey, int preAzanSafeTime) {
        Intent intent = new Intent(App.appContext, ActivityPreAzan.class);
        intent.putExtra("type", prayerTypeKey);
        intent.putExtra("minute", preAzanSafeTime);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(App.appContext, 12411, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        App.alarmManager.cancel(pendingIntent);
    }

    /**
     * Azan type keys differ from the warning keys: 0 is Imsak, 1 is Dhuhr, 2 is Maghrib.
     */
    public static void setAzanAlarm(int prayerTypeKey, Calendar calendar) {
        Intent intent = new Intent(App.appContext, ActivityAzan.class);
        intent.putExtra("type", prayerTypeKey);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT makes the existing PendingIntent carry the new type extra, and
        // setting it again replaces the earlier alarm rather than adding a second.
        PendingIntent pendingIntent = PendingIntent.getActivity(App.appContext, 12401, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        App.alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    }

    /**
     * Schedules ActivityPreAzan at the calendar's wall-clock time, waking the device, with the
     * warning type and its minute offset as extras.
     */
    public static void setPreAzanAlarm(int prayerTypeKey, Calendar calendar, int preAzanSafeTime) {
        Intent intent = new Intent(App.appContext, ActivityPreAzan.class);
        intent.putExtra("type", prayerTypeKey);
        intent.putExtra("minute", preAzanSafeTime);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Same request code for every warning type, so at most one warning is pending at a time
        // and its extras are the latest ones set.
        PendingIntent pendingIntent = PendingIntent.getActivity(App.appContext, 12411, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        App.alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    }

    /**
     * Acquires a full wake lock that also turns the screen on. It has no timeout; each screen that
     * acquires it calls releaseWakeLock when it is destroyed.
     */
    public static void acquireWakeLock(Context appContext) {
        PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        // Created once and kept in the static field, so a later acquire reuses the same lock
        // object.
        if (wakeLock == null)
            wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
        // Wake locks count references by default, so each acquire must be matched by one
        // releaseWakeLock call before the lock is actually let go.
        wakeLock.acquire();
    }

    /**
     * Releases one hold; does nothing if the lock was never created or is not held, so an extra
     * call does not throw.
     */
    public static void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();
    }

    /**
     * Copies the input file to the output path in 1024-byte chunks and then deletes the input. If
     * the output already exists, nothing happens and the input is kept.
     */
    public static void moveFile(String inputPath, String outputPath) throws IOException {
        // an existing target is left untouched
        if (!new File(outputPath).exists()) {
            // Try-with-resources closes both streams before the delete below. An IOException from
            // opening or copying propagates, and then the input is not deleted.
            try (OutputStream out = new FileOutputStream(outputPath);
                 InputStream in = new FileInputStream(inputPath)) {
                byte[] buffer = new byte[1024];
                int read;
                // read returns -1 at end of stream, which ends the loop; each pass writes only the
                // bytes actually read.
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                out.flush();
            }

            // delete the original file
            new File(inputPath).delete();
        }
    }

    /**
     * Compares epoch milliseconds with the current time. A stored time of 0 counts as before now.
     */
    private static boolean isBeforeNow(long date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        return calendar.before(Calendar.getInstance());
    }

    /**
     * Reports whether the package manager knows the package name, by catching
     * NameNotFoundException; any other outcome counts as installed.
     */
    public static boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        boolean found = true;
        try {
            // Only whether the call throws matters here.
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            found = false;
        }

        return found;
    }

    /**
     * Schedules the next enabled azan among Imsak, Dhuhr and Maghrib, which are checked in that
     * order. Unlike the warnings, these switches default to on when never set.
     */
    public static void setNextAzanAlarm() {
        AppHelper appHelper = AppHelper.getInstance();
        Coordinates coordinates = appHelper.getCoordinates(App.appContext);
        DateFormatter dateFormatter = new DateFormatter(appHelper.getCalculationParameters(App.appContext));
        Map<PrayerName, PrayerTimeOfDay> times = dateFormatter.getPrayerTimes(new Date(System.currentTimeMillis()), coordinates);
        // The calendar keeps the current seconds and milliseconds, because only hour and minute
        // are set later. Example: at 10:15:42 with Dhuhr at 12:05, the alarm is set for 12:05:42.
        Calendar calendar = Calendar.getInstance();
        int nowHour = calendar.get(Calendar.HOUR_OF_DAY);
        int nowMinute = calendar.get(Calendar.MINUTE);
        boolean isAnyAzanEnabled = false;

        if (App.preferences.getBoolean("azan_sobh_switch", true)) {
            isAnyAzanEnabled = true;
            // Compares hour first, then minute within the same hour. A prayer in the current
            // minute counts as passed, so 12:05 is skipped at 12:05.
            if (times.get(PrayerName.Imsak).getHour() > nowHour) {
                calendar.set(Calendar.HOUR_OF_DAY, times.get(PrayerName.Imsak).getHour());
                calendar.set(Calendar.MINUTE, times.get(PrayerName.Imsak).getMinute());
                setAzanAlarm(0, calendar);
                return;
            } else if (times.get(PrayerName.Imsak).getHour() == nowHour) {
                if (times.get(PrayerName.Imsak).getMinute() > nowMinute) {
                    calendar.set(Calendar.HOUR_OF_DAY, times.get(PrayerName.Imsak).getHour());
                    calendar.set(Calendar.MINUTE, times.get(PrayerName.Imsak).getMinute());
                    setAzanAlarm(0, calendar);
                    return;
                }
            }
        }
        if (App.preferences.getBoolean("azan_zohr_switch", true)) {
            isAnyAzanEnabled = true;
            if (times.get(PrayerName.Dhuhr).getHour() > nowHour) {
                calendar.set(Calendar.HOUR_OF_DAY, times.get(PrayerName.Dhuhr).getHour());
                calendar.set(Calendar.MINUTE, times.get(PrayerName.Dhuhr).getMinute());
                setAzanAlarm(1, calendar);
                return;
            } else if (times.get(PrayerName.Dhuhr).getHour() == nowHour) {
                if (times.get(PrayerName.Dhuhr).getMinute() > nowMinute) {
                    calendar.set(Calendar.HOUR_OF_DAY, times.get(PrayerName.Dhuhr).getHour());
                    calendar.set(Calendar.MINUTE, times.get(PrayerName.Dhuhr).getMinute());
                    setAzanAlarm(1, calendar);
                    return;
                }
            }
        }
        if (App.preferences.getBoolean("azan_maghrib_switch", true)) {
            isAnyAzanEnabled = true;
            if (times.get(PrayerName.Maghrib).getHour() > nowHour) {
                calendar.set(Calendar.HOUR_OF_DAY, times.get(PrayerName.Maghrib).getHour());
                calendar.set(Calendar.MINUTE, times.get(PrayerName.Maghrib).getMinute());
                setAzanAlarm(2, calendar);
                return;
            } else if (times.get(PrayerName.Maghrib).getHour() == nowHour) {
                if (times.get(PrayerName.Maghrib).getMinute() > nowMinute) {
                    calendar.set(Calendar.HOUR_OF_DAY, times.get(PrayerName.Maghrib).getHour());
                    calendar.set(Calendar.MINUTE, times.get(PrayerName.Maghrib).getMinute());
                    setAzanAlarm(2, calendar);
                    return;
                }
            }
        }
        // Nothing left for today: schedule the first enabled azan of tomorrow
        if (isAnyAzanEnabled) {
            // Tomorrow's times are computed from 24 hours ahead; the shared calendar still holds
            // today's date at this point.
            times = new DateFormatter(appHelper.getCalculationParameters(App.appContext))
                    .getPrayerTimes(new Date(System.currentTimeMillis() + 24 * 60 * 60 * 1000), coordinates);

            if (App.preferences.getBoolean("azan_sobh_switch", true)) {
                calendar.set(Calendar.HOUR_OF_DAY, times.get(PrayerName.Imsak).getHour());
                calendar.set(Calendar.MINUTE, times.get(PrayerName.Imsak).getMinute());
                // Moves the calendar from today's date to tomorrow after setting tomorrow's hour
                // and minute.
                calendar.setTimeInMillis(calendar.getTimeInMillis() + 24 * 60 * 60 * 1000);
                setAzanAlarm(0, calendar);
                return;
            }
            if (App.preferences.getBoolean("azan_zohr_switch", true)) {
                calendar.set(Calendar.HOUR_OF_DAY, times.get(PrayerName.Dhuhr).getHour());
                calendar.set(Calendar.MINUTE, times.get(PrayerName.Dhuhr).getMinute());
                calendar.setTimeInMillis(calendar.getTimeInMillis() + 24 * 60 * 60 * 1000);
                setAzanAlarm(1, calendar);
                return;
            }
            if (App.preferences.getBoolean("azan_maghrib_switch", true)) {
                calendar.set(Calendar.HOUR_OF_DAY, times.get(PrayerName.Maghrib).getHour());
                calendar.set(Calendar.MINUTE, times.get(PrayerName.Maghrib).getMinute());
                calendar.setTimeInMillis(calendar.getTimeInMillis() + 24 * 60 * 60 * 1000);
                setAzanAlarm(2, calendar);
                return;
            }
        }
        // Reached only when all three azan switches are off, and it cancels any pending azan.
        cancelAzanAlarm(0);
    }

    /**
     * Keeps the lock screen away until the screen next goes off; then the kept lock re-enables it.
     */
    public static void disableKeyguard(Context appContext) {
        // Repeated calls while a lock exists reuse it and register no further receiver.
        KeyguardManager keyguardManager = (KeyguardManager) appContext.getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardLock == null) {
            keyguardLock = keyguardManager.newKeyguardLock("TAG");
            // A one-shot receiver for screen-off. It unregisters itself, re-enables the keyguard
            // and clears the field, so the next disableKeyguard call builds a new lock and
            // receiver.
            appContext.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    context.unregisterReceiver(this);
                    keyguardLock.reenableKeyguard();
                    keyguardLock = null;
                }
            }, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        }
        // Runs on every call, including when the lock already existed.
        keyguardLock.disableKeyguard();
    }

    /**
     * Deletes alarm files marked exact whose stored time is past; files not marked exact are kept
     * whatever their time. The directory must exist, since listFiles returns null otherwise.
     */
    public static void removeExpiredAlarms() {
        File alarmDir = new File(App.alarmDirPath);
        for (File file : alarmDir.listFiles()) {
            String alarmFileName = file.getName();
            // Each file's settings live in preferences keyed by the prefix plus the file name, so
            // a file without entries reads as not exact and is kept.
            boolean alarmExact = App.preferences.getBoolean("atExact" + alarmFileName, false);
            long alarmExactTime = App.preferences.getLong("exactTime" + alarmFileName, 0L);
            if (alarmExact && isBeforeNow(alarmExactTime)) {
                file.delete();
            }
        }
    }

    /**
     * Linear scan for the file whose calendar is earliest; an empty directory yields null. On
     * equal times the file met first is kept, and listFiles gives no fixed order.
     */
    public static AlarmFile findNearestAlarm() {
        AlarmFile nearestAlarmFile = null;
        File alarmDir = new File(App.alarmDirPath);
        for (File file : alarmDir.listFiles()) {
            String alarmFileName = file.getName();
            AlarmFile alarmFile = new AlarmFile(alarmFileName);
            if (nearestAlarmFile == null) {
                nearestAlarmFile = alarmFile;
            } else if (alarmFile.getCalendar().before(nearestAlarmFile.getCalendar())) {
                nearestAlarmFile = alarmFile;
            }
        }
        return nearestAlarmFile;
    }

    /**
     * Removing expired exact alarms first keeps a past exact alarm from being chosen as the
     * nearest. A single PendingIntent under request code 12431 means only the nearest file is ever
     * scheduled, replacing any earlier one.
     */
    public static void rescheduleAlarms() {
        removeExpiredAlarms();
        AlarmFile nearestAlarmFile = findNearestAlarm();
        if (nearestAlarmFile == null) {
            cancelAlarmPlay();
        } else {
            Intent intent = new Intent(App.appContext, ActivityAlarmPlay.class);
            intent.putExtra("title", nearestAlarmFile.getTitle());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_UPDATE_CURRENT swaps in the new title extra on the existing PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getActivity(App.appContext, 12431, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            App.alarmManager.set(AlarmManager.RTC_WAKEUP, nearestAlarmFile.getCalendar().getTimeInMillis(), pendingIntent);
        }
    }

    /**
     * The title value is irrelevant to cancelling; only the component and request code 12431
     * decide which pending alarm is removed.
     */
    private static void cancelAlarmPlay() {
        Intent intent = new Intent(App.appContext, ActivityAlarmPlay.class);
        intent.putExtra("title", "1");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(App.appContext, 12431, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        App.alarmManager.cancel(pendingIntent);
    }
}
