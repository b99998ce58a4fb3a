/*
 * Plays the bundled sound in a loop when an alarm fires, showing the title from the launching
 * intent and the current time. A tap anywhere in the content stops the sound and closes the
 * screen. A wake lock acquired in onCreate is released in onDestroy, and the next alarm is
 * scheduled before playback starts.
 */
package com.prinovio.eslahiapps;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;

/**
 * Shown by the alarm AzanScheduler.rescheduleAlarms sets: the alarm's title and the bundled sound,
 * stopped by a tap. The next alarm is scheduled at once.
 */
public class ActivityAlarmPlay extends AppCompatActivity {

    /**
     * Created with the activity; the tap handler may call stop before prepare has succeeded, which
     * is why that call catches IllegalStateException.
     */
    MediaPlayer player = new MediaPlayer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_child);
        AzanScheduler.acquireWakeLock(getApplicationContext());

        AppHelper h = AppHelper.getInstance();
        char[] digits = h.getDigits(this);
        TextView timeView = (TextView) findViewById(R.id.txtAlarmChildTime);
        TextView titleView = (TextView) findViewById(R.id.txtAlarmChildTitle);
        TextView hintView = (TextView) findViewById(R.id.txtAlarmChildDays);
        h.applyFont(timeView);
        h.applyFont(titleView);
        h.applyFont(hintView);
        titleView.setText(getIntent().getStringExtra("title"));
        Calendar now = Calendar.getInstance();
        // Shows the time the screen opened, not the alarm's stored time, as a two-digit hour and
        // minute in the app's digits.
        timeView.setText(h.formatNumber(h.padNumber(now.get(Calendar.HOUR_OF_DAY)), digits) + ":"
                + h.formatNumber(h.padNumber(now.get(Calendar.MINUTE)), digits));
        hintView.setText("برای توقف لمس کنید");

        findViewById(android.R.id.content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    player.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                finish();
            }
        });
        // Scheduling happens before the sound is loaded, so a failure in the try block below still
        // leaves the next alarm set.
        AzanScheduler.rescheduleAlarms();
        try {
            // openFd gives a slice of the packaged asset, so the descriptor, start offset and
            // length are passed together; the descriptor is closed once setDataSource has taken
            // it.
            AssetFileDescriptor afd = getAssets().openFd("rabbana.mp3");
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            player.prepare();
            player.setLooping(true);
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            player.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        AzanScheduler.releaseWakeLock();
        AzanScheduler.disableKeyguard(getApplicationContext());
        super.onDestroy();
    }
}
