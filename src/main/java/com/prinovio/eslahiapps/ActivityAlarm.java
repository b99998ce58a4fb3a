/*
 * Lists, adds and stores alarms. Each alarm is an empty file in App.alarmDirPath, and the file's
 * name keys its entries in App.preferences. onResume rebuilds the list with populateAlarms, and
 * the floating button opens showAddDialog. The dialog's OK handler checks the weekday boxes, calls
 * saveAlarm and rebuilds the list. saveAlarm writes the file, then the preferences, then asks
 * AzanScheduler to reschedule, so the scheduler runs only after the alarm is fully stored.
 */
package com.prinovio.eslahiapps;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.prinovio.eslahiapps.calendar.CalendarDate;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

/**
 * Lists alarms. Each alarm is a file in App.alarmDirPath named by its key; title, hour, minute
 * and the weekdays day0..day6 (Saturday..Friday) live in preferences, as AlarmFile reads them.
 */
public class ActivityAlarm extends AppCompatActivity {
    private LinearLayout alarmContainer;
    /**
     * Digit characters used to print times; assigned in onCreate, which runs before onResume first
     * calls populateAlarms.
     */
    private char[] digits;

    // day0..day6 run Saturday..Friday; CalendarDate's names run Sunday (1)..Saturday (7).
    private static String dayName(int day) {
        // Maps day0..day6 to names 7, 1, 2, ..., 6: day0 gives (0+6)%7+1 = 7, day1 gives 7%7+1 =
        // 1, day6 gives 12%7+1 = 6.
        return CalendarDate.weekdayNames[(day + 6) % 7 + 1];
    }

    private void saveAlarm(String title, int hour, int minute, boolean[] days) {
        // The current time in milliseconds, as a decimal string, becomes both the file name and
        // the suffix of every preference key, such as "hour" + key.
        String key = Calendar.getInstance().getTimeInMillis() + "";
        try {
            // An empty file marks the alarm; if creating it throws, the method returns before any
            // preference is written or any reschedule happens.
            new File(App.alarmDirPath + key).createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        SharedPreferences.Editor editor = App.preferences.edit();
        editor.putString("title" + key, title);
        editor.putInt("hour" + key, hour);
        editor.putInt("minute" + key, minute);
        editor.putBoolean("atExact" + key, false);
        for (int i = 0; i < 7; i++)
            editor.putBoolean("day" + i + key, days[i]);
        editor.commit();
        // Runs after commit, so the scheduler reads preferences that already hold this alarm.
        AzanScheduler.rescheduleAlarms();
    }

    private void populateAlarms() {
        alarmContainer.removeAllViews();
        // Called before the directory is listed, so the rows reflect whatever state it leaves.
        AzanScheduler.removeExpiredAlarms();
        AppHelper helper = AppHelper.getInstance();
        // Each file name is a key; listFiles returns null if the directory is missing, so the
        // directory must already exist.
        for (File file : new File(App.alarmDirPath).listFiles()) {
            String key = file.getName();
            AlarmFile alarm = new AlarmFile(key);
            View v = getLayoutInflater().inflate(R.layout.note_child, alarmContainer, false);
            alarmContainer.addView(v);
            TextView timeView = (TextView) v.findViewById(R.id.txtAlarmChildTime);
            TextView titleView = (TextView) v.findViewById(R.id.txtAlarmChildTitle);
            TextView daysView = (TextView) v.findViewById(R.id.txtAlarmChildDays);
            helper.applyFont(timeView);
            helper.applyFont(titleView);
            helper.applyFont(daysView);
            titleView.setText(alarm.getTitle());
            Calendar time = alarm.getCalendar();
            // padNumber then formatNumber: an hour of 7 and a minute of 5 become "07" and "05",
            // then each ASCII digit is swapped for its entry in digits, joined by ':'.
            timeView.setText(helper.formatNumber(helper.padNumber(time.get(Calendar.HOUR_OF_DAY)), digits) + ":"
                    + helper.formatNumber(helper.padNumber(time.get(Calendar.MINUTE)), digits));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 7; i++) {
                // Days missing from preferences count as unchosen; a separator is added only once
                // sb holds a name, so the text never starts with one.
                if (App.preferences.getBoolean("day" + i + key, false))
                    sb.append(sb.length() > 0 ? "، " : "").append(dayName(i));
            }
            daysView.setText(sb.toString());
        }
    }

    private void showAddDialog() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        layout.addView(input);
        final TimePicker timePicker = new TimePicker(this);
        timePicker.setIs24HourView(true);
        layout.addView(timePicker);
        final CheckBox[] dayBoxes = new CheckBox[7];
        for (int i = 0; i < 7; i++) {
            dayBoxes[i] = new CheckBox(this);
            dayBoxes[i].setText(dayName(i));
            // Every day starts checked, so accepting the dialog unchanged makes an alarm for all
            // seven days.
            dayBoxes[i].setChecked(true);
            layout.addView(dayBoxes[i]);
        }
        // The text box, picker and seven checkboxes sit in a ScrollView so the content can scroll
        // when taller than the screen.
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(layout);

        new AlertDialog.Builder(this)
                .setTitle("عنوان")
                .setView(scrollView)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        boolean[] days = new boolean[7];
                        boolean anyDay = false;
                        for (int i = 0; i < 7; i++) {
                            days[i] = dayBoxes[i].isChecked();
                            anyDay |= days[i];
                        }
                        // AlarmFile looks for the next chosen weekday, so at least one is needed.
                        if (!anyDay) {
                            Toast.makeText(ActivityAlarm.this, "یک روز را انتخاب کنید", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        saveAlarm(input.getText().toString(), timePicker.getCurrentHour(), timePicker.getCurrentMinute(), days);
                        // Rebuilds the list at once, since showing and closing a dialog does not
                        // make onResume run again.
                        populateAlarms();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddDialog();
            }
        });

        alarmContainer = (LinearLayout) findViewById(R.id.llNoteRoot);
        digits = AppHelper.getInstance().getDigits(this);
        TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtTitle.setText("هشدارها");
        AppHelper.getInstance().applyFont(txtTitle);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs each time the activity comes to the foreground, so the list is always rebuilt from
        // the directory.
        populateAlarms();
    }
}
