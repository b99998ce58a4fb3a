/*
 * Robolectric tests for notes and alarms. Notes are stored as files in noteDirPath; alarms as
 * files in alarmDirPath, with their fields in App.preferences under field name plus key. The tests
 * cover the note life cycle from create to delete, adding an alarm through its dialog and firing
 * it, and the next-trigger calculation and rescheduling. Both folders are emptied before and after
 * each test, and click idles the looper so dialog handlers run.
 */
package com.prinovio.eslahiapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class NotesAlarmsTest {

    // Alarm files outlive each test's preferences, and a file without weekdays never finds its time
    @Before
    @After
    public void emptyFolders() {
        // Both folders must exist, because listFiles returns null for a missing folder and the
        // loop would then throw.
        for (String dir : new String[]{App.noteDirPath, App.alarmDirPath}) {
            for (File f : new File(dir).listFiles()) {
                f.delete();
            }
        }
    }

    // Dialog buttons answer through a message on the main looper
    private static void click(AlertDialog dialog, int button) {
        // Idling after the click lets the button's handler run before the test checks results.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void noteIsCreatedEditedSavedAskedOnBackAndDeleted() {
        // The controller is kept so pause and resume can make the list reload from disk.
        ActivityController<ActivityNote_list> list = Robolectric.buildActivity(ActivityNote_list.class).setup();
        list.get().findViewById(R.id.fab).performClick();
        AlertDialog titleDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(titleDialog).getView()).setText("خرید");
        click(titleDialog, DialogInterface.BUTTON_POSITIVE);

        // The KEY extra is the note's file name in noteDirPath.
        Intent open = shadowOf(list.get()).getNextStartedActivity();
        String key = open.getStringExtra("KEY");
        assertTrue(new File(App.noteDirPath + key).exists());
        // Pausing and resuming makes the list reload from the note files.
        list.pause().resume();
        LinearLayout rows = (LinearLayout) list.get().findViewById(R.id.llNoteRoot);
        assertEquals(1, rows.getChildCount());
        // The list gives each row's views new ids, so the title is found by its place in note_child
        assertEquals("خرید", ((TextView) ((LinearLayout) rows.getChildAt(0)).getChildAt(1)).getText().toString());

        ActivityNote note = Robolectric.buildActivity(ActivityNote.class, open).setup().get();
        ((EditText) note.findViewById(R.id.txtNoteNote)).setText("نان و شیر");
        // Saving first means back has no unsaved change, so the screen finishes without asking.
        note.findViewById(R.id.imgSaveNote).performClick();
        note.onBackPressed();
        assertTrue(note.isFinishing());

        // A fresh screen built from the same intent must load the saved text.
        note = Robolectric.buildActivity(ActivityNote.class, open).setup().get();
        EditText editor = (EditText) note.findViewById(R.id.txtNoteNote);
        assertEquals("نان و شیر", editor.getText().toString());
        editor.setText("نان");
        // An unsaved edit makes back open the save question instead of finishing.
        note.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        assertEquals("آیا ذخیره میکنید؟", shadowOf(ask).getMessage().toString());
        // The neutral button dismisses the question and keeps the editor open.
        click(ask, DialogInterface.BUTTON_NEUTRAL);
        assertFalse(note.isFinishing());

        note.findViewById(R.id.imgNoteDelete).performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(note.isFinishing());
        list.pause().resume();
        // The same rows container is reused; after reloading it holds no notes.
        assertEquals(0, rows.getChildCount());
    }

    @Test
    public void addedAlarmIsListedScheduledAndPlaysItsTitleThenReschedules() {
        ActivityAlarm alarms = Robolectric.buildActivity(ActivityAlarm.class).setup().get();
        alarms.findViewById(R.id.fab).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog view is a ScrollView around a vertical form: title field at 0, time picker at
        // 1, then seven weekday checkboxes at 2 to 8.
        LinearLayout form = (LinearLayout) ((ScrollView) shadowOf(dialog).getView()).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("ورزش");
        TimePicker time = (TimePicker) form.getChildAt(1);
        time.setCurrentHour(7);
        time.setCurrentMinute(5);
        // Only Tuesday (day3, Saturday first)
        for (int i = 0; i < 7; i++) {
            ((CheckBox) form.getChildAt(2 + i)).setChecked(i == 3);
        }
        click(dialog, DialogInterface.BUTTON_POSITIVE);

        View row = ((LinearLayout) alarms.findViewById(R.id.llNoteRoot)).getChildAt(0);
        assertEquals("ورزش", text(row, R.id.txtAlarmChildTitle));
        // The time is shown zero-padded in Persian digits.
        assertEquals("۰۷:۰۵", text(row, R.id.txtAlarmChildTime));
        assertEquals("سه شنبه", text(row, R.id.txtAlarmChildDays));

        ShadowAlarmManager alarmManager = shadowOf(App.alarmManager);
        ShadowAlarmManager.ScheduledAlarm scheduled = alarmManager.getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(scheduled.getTriggerAtMs());
        // The only day chosen is Tuesday, so the trigger falls on Tuesday at 07:05.
        assertEquals(Calendar.TUESDAY, at.get(Calendar.DAY_OF_WEEK));
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, at.get(Calendar.MINUTE));
        long ahead = scheduled.getTriggerAtMs() - System.currentTimeMillis();
        // The trigger lies in the future and at most one week ahead: 7 * 24 * 3600 * 1000 is
        // 604,800,000 ms.
        assertTrue(ahead > 0 && ahead <= 7 * 24 * 3600 * 1000L);
        // The pending intent carries the alarm screen and the title extra.
        Intent play = shadowOf(scheduled.operation).getSavedIntent();
        assertEquals(ActivityAlarmPlay.class.getName(), play.getComponent().getClassName());
        assertEquals("ورزش", play.getStringExtra("title"));

        // Fired: the screen shows the title, plays, sets the next alarm and stops on a tap
        App.alarmManager.cancel(scheduled.operation);
        // Every data source gets a 60-second clip, so the alarm sound can play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ActivityAlarmPlay screen = Robolectric.buildActivity(ActivityAlarmPlay.class, play).setup().get();
        assertEquals("ورزش", text(screen.getWindow().getDecorView(), R.id.txtAlarmChildTitle));
        // The earlier alarm was cancelled, so the next scheduled one was set by the screen.
        // Comparing whole minutes shows it is the same weekly time.
        assertEquals(scheduled.getTriggerAtMs() / 60000, alarmManager.getNextScheduledAlarm().getTriggerAtMs() / 60000);
        assertTrue(screen.player.isPlaying());
        // A tap anywhere on the content stops playback and closes the screen.
        screen.findViewById(android.R.id.content).performClick();
        assertFalse(screen.player.isPlaying());
        assertTrue(screen.isFinishing());
    }

    /**
     * Writes an alarm's title, hour, minute and weekday flags to preferences, creates its empty
     * file, and returns the calendar AlarmFile works out for it. The alarm file needs the weekday
     * flags to find its time.
     */
    private static Calendar addAlarm(String key, Calendar time, int... days) throws Exception {
        SharedPreferences.Editor editor = App.preferences.edit()
                .putString("title" + key, key)
                .putInt("hour" + key, time.get(Calendar.HOUR_OF_DAY))
                .putInt("minute" + key, time.get(Calendar.MINUTE));
        for (int day : days) {
            // Calendar.DAY_OF_WEEK 7 (Saturday) is day0, 1 (Sunday) day1 ... 6 (Friday) day6
            editor.putBoolean("day" + (day % 7) + key, true);
        }
        editor.commit();
        new File(App.alarmDirPath + key).createNewFile();
        return new AlarmFile(key).getCalendar();
    }

    /**
     * Returns the current time moved by the given amount of the given field.
     */
    private static Calendar shifted(int field, int amount) {
        Calendar c = Calendar.getInstance();
        c.add(field, amount);
        return c;
    }

    /**
     * Seconds and milliseconds are ignored; the year is not compared.
     */
    private static void assertSameMinute(Calendar expected, Calendar actual) {
        assertEquals(expected.get(Calendar.DAY_OF_YEAR), actual.get(Calendar.DAY_OF_YEAR));
        assertEquals(expected.get(Calendar.HOUR_OF_DAY), actual.get(Calendar.HOUR_OF_DAY));
        assertEquals(expected.get(Calendar.MINUTE), actual.get(Calendar.MINUTE));
    }

    @Test
    public void nextWeekdayNearestAlarmAndExpiredExactAlarms() throws Exception {
        // An hour ago, only on today's weekday: a week later
        Calendar hourAgo = shifted(Calendar.HOUR_OF_DAY, -1);
        Calendar weekly = addAlarm("weekly", hourAgo, hourAgo.get(Calendar.DAY_OF_WEEK));
        hourAgo.add(Calendar.DAY_OF_YEAR, 7);
        assertSameMinute(hourAgo, weekly);
        // In an hour, on the weekdays of tomorrow and the day after: tomorrow
        Calendar tomorrow = shifted(Calendar.HOUR_OF_DAY, 25);
        // The second weekday may be 8 when tomorrow is Saturday; addAlarm's modulo maps it to
        // Sunday.
        assertSameMinute(tomorrow, addAlarm("soon", shifted(Calendar.HOUR_OF_DAY, 1), tomorrow.get(Calendar.DAY_OF_WEEK), tomorrow.get(Calendar.DAY_OF_WEEK) + 1));

        long now = System.currentTimeMillis();
        // Two exact-time alarms: "past" one minute ago and "next" one hour ahead.
        App.preferences.edit().putBoolean("atExactpast", true).putLong("exactTimepast", now - 60000)
                .putBoolean("atExactnext", true).putLong("exactTimenext", now + 3600000).commit();
        new File(App.alarmDirPath + "past").createNewFile();
        new File(App.alarmDirPath + "next").createNewFile();

        AzanScheduler.rescheduleAlarms();
        // An exact alarm whose time has passed has its file removed on rescheduling.
        assertFalse(new File(App.alarmDirPath + "past").exists());
        assertTrue(new File(App.alarmDirPath + "next").exists());
        assertTrue(new File(App.alarmDirPath + "weekly").exists());
        ShadowAlarmManager.ScheduledAlarm scheduled = shadowOf(App.alarmManager).getNextScheduledAlarm();
        // The exact alarm one hour ahead is sooner than "soon" (about 25 hours) and "weekly"
        // (about a week), so it is the next to fire.
        assertEquals(now + 3600000, scheduled.getTriggerAtMs());
    }
}
