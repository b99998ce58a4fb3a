/*
 * Shows one prayer text, row by row from the Lines table, while playing its audio file, with tap
 * controls for auto-scroll, play/pause, larger text and a dark/light background. onCreate runs
 * initViews, loadDoa and setupListeners in that order: initViews creates the player and timer that
 * loadDoa then prepares and schedules, and loadDoa reads the intent extras that loadLines queries
 * with. The listeners flip autoScrolling, textSize and darkMode, which the timer and loadLines
 * read, and loadLines rebuilds every row after textSize or darkMode changes. onDestroy stops and
 * releases the player and cancels the timer.
 */
package com.prinovio.eslahiapps;

import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityPlayDoa extends AppCompatActivity {

    private MediaPlayer player;
    private TextView nameView;
    private String path, doaName;
    /**
     * textSize is the sp size given to every row; it starts at 18 and only grows, one step per
     * zoom tap.
     */
    private int doaId, textSize = 18;
    /**
     * darkMode true selects the bg_2 drawable and the first color of each pair in loadLines; false
     * selects a black background and the second color.
     */
    private boolean autoScrolling = false, darkMode = true;
    private LinearLayout rootLayout, darkLightLayout, autoScrollLayout, playLayout, zoomLayout;
    private Timer timer;
    private ScrollView scrollView;

    private void initViews() {
        player = new MediaPlayer();
        nameView = (TextView) findViewById(R.id.txtDoaName);
        rootLayout = (LinearLayout) findViewById(R.id.llDoaRoot);
        darkLightLayout = (LinearLayout) findViewById(R.id.llDarkLight);
        autoScrollLayout = (LinearLayout) findViewById(R.id.llAutoScroll);
        playLayout = (LinearLayout) findViewById(R.id.llPlay);
        zoomLayout = (LinearLayout) findViewById(R.id.llZoom);
        scrollView = (ScrollView) findViewById(R.id.scDoa);
        timer = new Timer();
    }

    /**
     * Reads path, name and id from the intent extras, so the activity must be started with extras;
     * missing keys fall back to an empty path and id 0. The player is prepared synchronously on
     * path; an IOException from setDataSource or prepare is only printed, leaving the player
     * unprepared.
     */
    private void loadDoa() {
        Bundle bundle = getIntent().getExtras();
        path = bundle.getString("path", "");
        doaName = bundle.getString("name", "");
        doaId = bundle.getInt("id", 0);
        try {
            player.setDataSource(path);
            player.prepare();
            player.setVolume(1.0f, 1.0f);
            player.setLooping(false);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // After prepare the player is not yet playing, so this toggle starts it.
        togglePlayback();
        nameView.setText(doaName);
        AppHelper.getInstance().applyFont(nameView);
        loadLines();
        // This ticker fires every 30 ms, on a background thread, until the activity is destroyed.
        // Scrolling happens only while autoScrolling is true.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's own thread, and views may only be changed on the
                // UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (autoScrolling) {
                            // One pixel per 30 ms tick is about 33 px per second; ScrollView
                            // clamps the value at the bottom of its content.
                            scrollView.setScrollY(scrollView.getScrollY() + 1);
                        }
                    }
                });
            }
        }, 0, 30);
    }

    private void setupListeners() {
        autoScrollLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only flips the flag; the already running timer picks it up on its next tick.
                autoScrolling = !autoScrolling;
            }
        });
        playLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player.isPlaying())
                    player.start();
                else
                    player.pause();
            }
        });
        zoomLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // E.g. 18 becomes 19 sp; rows already built keep their old size, so loadLines
                // rebuilds them all.
                textSize++;
                loadLines();
            }
        });
        darkLightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                darkMode = !darkMode;
                // Rows are rebuilt after the background swap because text colors also depend on
                // darkMode.
                if (darkMode)
                    scrollView.setBackground(ContextCompat.getDrawable(ActivityPlayDoa.this, R.drawable.bg_2));
                else
                    scrollView.setBackgroundColor(Color.BLACK);
                loadLines();
            }
        });
        // A view keeps only the last click listener given to it, so a tap on playLayout runs
        // togglePlayback.
        playLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback();
            }
        });
    }

    private void togglePlayback() {
        if (player != null) {
            if (player.isPlaying())
                player.pause();
            else
                player.start();
        }
    }

    /**
     * Clears rootLayout and adds rows for each Lines record whose L_M_id equals doaId, in _id
     * order. A type 2 record gets one colored text view; a type 1 record gets a bold Arabic view
     * followed by a second view holding L_Translate.
     */
    private void loadLines() {
        String[] args = {String.valueOf(doaId)};
        Cursor lineCursor = App.bankDatabase.rawQuery("SELECT * FROM Lines WHERE L_M_id=? ORDER BY _id", args);
        rootLayout.removeAllViews();
        while (lineCursor.moveToNext()) {
            View v = getLayoutInflater().inflate(R.layout.doa_child, null);
            rootLayout.addView(v);
            // findViewById returns the first match in the hierarchy; rows handled below get new
            // ids, so the txtDoaDsc found is the child just added.
            TextView textView = (TextView) findViewById(R.id.txtDoaDsc);
            AppHelper.getInstance().applyFont(textView);
            textView.setTextSize(textSize);
            textView.setText(lineCursor.getString(lineCursor.getColumnIndex("L_text")));
            if (lineCursor.getInt(lineCursor.getColumnIndex("L_type")) == 2) {
                if (darkMode)
                    textView.setTextColor(Color.parseColor("#b10032"));
                else
                    textView.setTextColor(Color.parseColor("#ffe400"));
                // a unique id lets the next findViewById reach the newly inflated child
                textView.setId(lineCursor.getPosition() + 1234567);
            } else if (lineCursor.getInt(lineCursor.getColumnIndex("L_type")) == 1) {
                // The typeface is loaded from assets again for every type 1 row, each time
                // loadLines runs.
                textView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/NotoNaskhArabic-Regular.ttf"), Typeface.BOLD);
                if (darkMode)
                    textView.setTextColor(Color.parseColor("#262626"));
                else
                    textView.setTextColor(Color.parseColor("#ffffff"));
                // E.g. cursor position 3 gives id 1234570 here and 12345681 for its translation
                // row below.
                textView.setId(lineCursor.getPosition() + 1234567);
                View translateChild = getLayoutInflater().inflate(R.layout.doa_child, null);
                rootLayout.addView(translateChild);
                TextView translateView = (TextView) findViewById(R.id.txtDoaDsc);
                AppHelper.getInstance().applyFont(translateView);
                translateView.setTextSize(textSize);
                translateView.setText(lineCursor.getString(lineCursor.getColumnIndex("L_Translate")));
                if (darkMode)
                    translateView.setTextColor(Color.parseColor("#632402"));
                else
                    translateView.setTextColor(Color.parseColor("#0db440"));
                translateView.setId(12345678 + lineCursor.getPosition());
            }
        }
        // Closed after the loop so the cursor is not left open across rebuilds.
        lineCursor.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_doa);
        initViews();
        loadDoa();
        setupListeners();
    }

    @Override
    protected void onDestroy() {
        // stop() throws IllegalStateException if the player was never prepared; release() still
        // runs.
        try {
            player.stop();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        player.release();
        // Stops the timer thread, so no more ticks post scroll work after the activity is gone.
        timer.cancel();
        super.onDestroy();
    }
}
