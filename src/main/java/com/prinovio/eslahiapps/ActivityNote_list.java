/*
 * Lists the stored notes and creates new ones. A note is a file in App.noteDirPath whose name is
 * its key, plus title, hour, minute and date values in App.preferences keyed by that name, and
 * saveNoteEntry writes both. The floating button asks for a title, stores an entry under the
 * current time in milliseconds and opens ActivityNote with that key. onResume calls populateNotes,
 * which rebuilds one row per file each time the screen returns, so notes added or deleted in
 * ActivityNote show up.
 */
package com.prinovio.eslahiapps;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinovio.eslahiapps.calendar.CalendarDate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Calendar;

public class ActivityNote_list extends AppCompatActivity {
    private LinearLayout noteContainer;
    /**
     * Digit characters from AppHelper used to render time and date text; set in onCreate before
     * onResume fills the rows.
     */
    private char[] digits;

    /**
     * Writes the title into the key's file, then stores title, hour, minute and date in
     * preferences. The preferences are written only after the file write succeeds; an IOException
     * leaves them untouched and returns false. Errors while flushing or closing are only printed
     * and do not change the result.
     */
    private Boolean saveNoteEntry(String key, String title, int hour, int minute, String days) {
        SharedPreferences.Editor editePreferences = App.preferences.edit();
        Boolean saved = false;
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new FileOutputStream(App.noteDirPath + key));
            out.writeUTF(title);
            editePreferences.putString("title" + key, title);
            editePreferences.putInt("hour" + key, hour);
            editePreferences.putInt("minute" + key, minute);
            editePreferences.putString("date" + key, days);
            editePreferences.apply();
            editePreferences.commit();
            saved = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // out stays null when opening the stream fails, and then there is nothing to flush
                // or close.
                if (out != null) {
                    out.flush();
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return saved;
    }

    /**
     * Clears the container before adding rows, so repeated calls do not duplicate them. A file
     * with no matching preferences gets a null title, hour and minute 0 and an empty date.
     */
    private void populateNotes() {
        noteContainer.removeAllViews();
        AzanScheduler.removeExpiredAlarms();
        File noteDir = new File(App.noteDirPath);
        int i = 0;
        // listFiles returns null when the path is not a readable directory, so the loop needs
        // App.noteDirPath to exist; rows appear in whatever order listFiles returns.
        for (final File note : noteDir.listFiles()) {
            // Incremented before use, so the first file gets offset 1 and every row gets a
            // distinct id.
            i++;
            String key = note.getName();
            final String title = App.preferences.getString("title" + key, null);
            int hour = App.preferences.getInt("hour" + key, 0);
            int minute = App.preferences.getInt("minute" + key, 0);
            String date = App.preferences.getString("date" + key, "");

            View v = getLayoutInflater().inflate(R.layout.note_child, null);
            noteContainer.addView(v);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent noteActivity = new Intent(ActivityNote_list.this, ActivityNote.class);

                    // key is fixed for each iteration, so each row opens its own note; enabled is
                    // false here for an existing note and true for a newly created one.
                    noteActivity.putExtra("KEY", key);
                    noteActivity.putExtra("title", title);
                    noteActivity.putExtra("enabled", false);
                    startActivity(noteActivity);
                    overridePendingTransition(R.anim.fade_in_splash, R.anim.fade_out_splash);
                }
            });


            TextView timeView = (TextView) findViewById(R.id.txtAlarmChildTime);
            TextView titleView = (TextView) findViewById(R.id.txtAlarmChildTitle);
            TextView daysView = (TextView) findViewById(R.id.txtAlarmChildDays);
            // Re-id the found views so the next lookup reaches the next inflated child
            titleView.setId(123456 + i);
            // With two files, the first pass gives its three views id 123457 and the second pass
            // 123458; sharing one id within a row is harmless because the code below holds each
            // view by reference.
            timeView.setId(123456 + i);
            daysView.setId(123456 + i);
            AppHelper.getInstance().applyFont(titleView);
            AppHelper.getInstance().applyFont(timeView);
            AppHelper.getInstance().applyFont(daysView);
            titleView.setText(title);
            timeView.setText(AppHelper.getInstance().formatNumber(AppHelper.getInstance().padNumber(hour), digits) + ":" + AppHelper.getInstance().formatNumber(AppHelper.getInstance().padNumber(minute), digits));
            daysView.setText(AppHelper.getInstance().formatNumber(date, digits));
        }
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
                // A one-element array lets the inner click listener assign the title entered in
                // the dialog.
                final String[] title = {""};
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ActivityNote_list.this);
                alertDialogBuilder.setTitle("عنوان");

                final EditText input = new EditText(ActivityNote_list.this);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                alertDialogBuilder.setView(input);

                alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // Read once, so the key put in the intent and the key written by
                        // saveNoteEntry are the same millisecond value.
                        Calendar calendar = Calendar.getInstance();

                        title[0] = input.getText().toString();
                        Intent noteActivity = new Intent(ActivityNote_list.this, ActivityNote.class);
                        noteActivity.putExtra("title", title[0]);
                        noteActivity.putExtra("KEY", calendar.getTimeInMillis() + "");
                        noteActivity.putExtra("enabled", true);
                        // The entry is saved before ActivityNote starts, so its file already
                        // exists when the list resumes and rebuilds its rows.
                        saveNoteEntry(calendar.getTimeInMillis() + "", title[0], calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), AppHelper.getInstance().getDateParts(new CalendarDate(), digits)[6]);
                        startActivity(noteActivity);
                        overridePendingTransition(R.anim.fade_in_splash, R.anim.fade_out_splash);
                    }
                });

                alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                alertDialogBuilder.show();
            }
        });


        // Assigned in onCreate because onResume runs afterwards and calls populateNotes, which
        // uses noteContainer and digits.
        noteContainer = (LinearLayout) findViewById(R.id.llNoteRoot);
        digits = AppHelper.getInstance().getDigits(this);
        TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
        AppHelper.getInstance().applyFont(txtTitle);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding on every resume picks up notes created or deleted while ActivityNote was in
        // front.
        populateNotes();
    }
}
