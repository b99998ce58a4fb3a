/*
 * Runs a stopwatch whose minute and second displays are advanced by the Chronometer's tick
 * listener. A lap button appends numbered entries with a millisecond fraction to a list, and Start
 * and Stop swap which buttons are visible. onCreate must fetch the helper and digits before
 * initViews, setupUi and setListeners, because setupUi formats with the digits and setListeners
 * schedules on the Timer that initViews creates. A background timer task counts millis while
 * running, and onDestroy cancels it.
 */
package com.prinovio.eslahiapps;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Chronometer;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityStopwatch extends AppCompatActivity {

    TextView recordView;
    TextView startView;
    TextView stopView;
    ListView recordList;
    ArrayAdapter<String> recordAdapter;
    /**
     * The timer thread reads this flag and the click handlers write it; it stays true until Start
     * is first pressed.
     */
    boolean stopped = true;
    int millis = 0;
    int seconds = 0;
    int minutes = 0;
    Chronometer chronometer;

    ArrayList<String> records;
    Timer timer;
    char[] digits;
    private AppHelper helper;
    private TextView minuteText;
    private TextView secondText;

    private void initViews() {
        recordView = (TextView) findViewById(R.id.txtStopWatchRec);
        startView = (TextView) findViewById(R.id.txtStopWatchStart);
        stopView = (TextView) findViewById(R.id.txtStopWatchStop);
        recordList = (ListView) findViewById(R.id.lstStopWatchRecs);
        chronometer = (Chronometer) findViewById(R.id.chronometer);

        records = new ArrayList<>();
        timer = new Timer();

        secondText = (TextView) findViewById(R.id.txtSec);
        minuteText = (TextView) findViewById(R.id.txtMin);
    }

    private void setupUi() {
        helper.applyFont(recordView);
        helper.applyFont(startView);
        helper.applyFont(stopView);
        // The adapter wraps the same records list that the Start and lap handlers change, so those
        // handlers only need notifyDataSetChanged to refresh the view.
        recordAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, android.R.id.text1, records);
        recordList.setAdapter(recordAdapter);
        recordAdapter.notifyDataSetChanged();

        helper.applyFont(secondText);
        helper.applyFont(minuteText);
        helper.applyFont((TextView) findViewById(R.id.textView31));
        helper.applyFont((TextView) findViewById(R.id.textView33));

        secondText.setText(helper.formatNumber(helper.padNumber(0), digits));
        minuteText.setText(helper.formatNumber(helper.padNumber(0), digits));

        Typeface tf = Typeface.createFromAsset(ActivityStopwatch.this.getAssets(), "fonts/IRANSansMobile_Bold.ttf");
        ((TextView) findViewById(R.id.textView19)).setTypeface(tf);
    }

    private void setListeners() {
        startView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopped = false;
                startView.setVisibility(View.GONE);
                stopView.setVisibility(View.VISIBLE);
                recordView.setVisibility(View.VISIBLE);
                chronometer.setBase(SystemClock.elapsedRealtime());
                records.clear();
                recordAdapter.notifyDataSetChanged();
                recordView.setEnabled(true);
                millis = 0;
                // Starts at -1 because the chronometer dispatches a tick as soon as it starts,
                // which brings the count to 0 before any whole second has passed.
                seconds = -1;
                minutes = 0;

                chronometer.start();
            }
        });
        stopView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stopping leaves the counts and laps on screen; only the next Start resets them.
                chronometer.stop();
                stopped = true;
                stopView.setVisibility(View.GONE);
                recordView.setVisibility(View.GONE);
                startView.setVisibility(View.VISIBLE);
                recordView.setEnabled(false);
            }
        });
        recordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each lap entry is its position, the chronometer text and the milliseconds since
                // the chronometer's base. For example, the third lap might read "3.   00:05:417".
                records.add((records.size() + 1) + ".   " + chronometer.getText().toString() + ":"
                        + String.format(java.util.Locale.US, "%03d", (SystemClock.elapsedRealtime() - chronometer.getBase()) % 1000));
                recordAdapter.notifyDataSetChanged();
            }
        });
        // The task runs immediately and then every 1 ms, and it changes millis only while not
        // stopped, wrapping it so it stays in 0..999.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!stopped) {
                    millis++;
                    if (millis == 1000)
                        millis = 0;
                }

            }
        }, 0, 1);
        chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                seconds++;
                // Seconds carry into minutes at 60, so a tick after 59 shows 00 and adds one
                // minute; minutes have no upper bound.
                if (seconds == 60) {
                    seconds = 0;
                    minutes++;
                }
                secondText.setText(helper.formatNumber(helper.padNumber(seconds), digits));
                minuteText.setText(helper.formatNumber(helper.padNumber(minutes), digits));
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stopwatch);
        helper = AppHelper.getInstance();
        digits = helper.getDigits(this);
        initViews();
        setupUi();
        setListeners();
    }

    @Override
    protected void onDestroy() {
        // initViews creates the timer during onCreate, so it is non-null here, and cancelling it
        // stops the millisecond task.
        timer.cancel();
        super.onDestroy();
    }

}
