/*
 * Plays a call-to-prayer audio chosen by the intent's "key" extra and lets the user pause, resume
 * and step the volume. onCreate maps the key to one of three volume preference names, starts
 * playback through playAudio, then wires the three buttons. The volume field is shared by the two
 * volume methods and saved in onDestroy under that preference name, where ActivityPreAzan reads it
 * back. onDestroy also stops and releases the player and calls AzanScheduler.disableKeyguard.
 */
package com.prinovio.eslahiapps;

import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

public class ActivityPlayer extends AppCompatActivity {

    private MediaPlayer player = new MediaPlayer();
    /**
     * Starts at 0.5 to match the level playAudio sets, and moves in steps of 0.1 between 0.1 and
     * 1.0.
     */
    private float volume = 0.5f;
    private ImageView volumeUpView, volumeDownView, playPauseView;
    private TextView titleView;
    private String key, value, volumeKey;


    /**
     * Swaps the button icon to match the new state: a play icon after pausing, a pause icon after
     * starting. An IllegalStateException from the player is caught and only printed, so the icon
     * stays as it was.
     */
    private void togglePlayPause() {
        try {
            if (player.isPlaying()) {
                player.pause();
                playPauseView.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_play_circle_filled_black_48dp));
            } else {
                player.start();
                playPauseView.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_pause_circle_filled_black_24dp));
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

    }

    private void increaseVolume() {
        volume += 0.1f;
        // Float steps of 0.1 are inexact, so after five taps from 0.5 the sum can sit just above
        // 1.0; the clamp caps it.
        if (volume > 1.0f)
            volume = 1.0f;
        player.setVolume(volume, volume);
    }

    private void decreaseVolume() {
        volume -= 0.1f;
        // The floor is 0.1, not 0, so stepping down never mutes: 0.15 would drop to 0.05 and be
        // raised to 0.1.
        if (volume < 0.1f)
            volume = 0.1f;
        player.setVolume(volume, volume);
    }

    /**
     * Looks up a file name under key in preferences, defaulting to 1.mp3, and plays it from
     * App.doaDirPath if that file exists; otherwise it plays the bundled moazzenzade.mp3 asset.
     * Playback starts at volume 0.5 without looping; any exception is printed and leaves the
     * player silent.
     */
    public void playAudio() {
        try {
            if (player.isPlaying()) {
                player.stop();
                player.release();
            }
            File file = new File(App.doaDirPath + App.preferences.getString(key, "1.mp3"));
            if (file.exists())
                player.setDataSource(file.getAbsolutePath());
            else {
                AssetFileDescriptor assetFile = getAssets().openFd("moazzenzade.mp3");
                player.setDataSource(assetFile.getFileDescriptor(), assetFile.getStartOffset(), assetFile.getLength());
                // setDataSource has already taken what it needs from the descriptor, so closing it
                // here does not stop playback.
                assetFile.close();
            }
            player.prepare();
            player.setVolume(0.5f, 0.5f);
            player.setLooping(false);
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        Bundle bundle = getIntent().getExtras();
        // key is required; its text is both the preference name for the audio file and the
        // selector for volumeKey. Keys other than the three below leave volumeKey null.
        key = bundle.get("key").toString();
        switch (key) {
            case "moazzen_sobh":
                volumeKey = "volume_sobh";
                break;
            case "moazzen_zohr":
                volumeKey = "volume_zohr";
                break;
            case "moazzen_maghrib":
                volumeKey = "volume_maghrib";
                break;
        }
        value = bundle.get("value").toString();
        playPauseView = (ImageView) findViewById(R.id.imgPlayPause);
        volumeUpView = (ImageView) findViewById(R.id.imgVolumeUp);
        volumeDownView = (ImageView) findViewById(R.id.imgVolumeDown);
        titleView = (TextView) findViewById(R.id.txtMozzenName);
        // Playback begins before the buttons are wired, as soon as the screen is created.
        playAudio();
        titleView.setText(bundle.getString("name", "0"));
        playPauseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayPause();
            }
        });
        volumeUpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                increaseVolume();
            }
        });
        volumeDownView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                decreaseVolume();
            }
        });
    }

    @Override
    protected void onDestroy() {
        try {
            player.stop();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        try {
            player.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        AzanScheduler.disableKeyguard(getApplicationContext());
        SharedPreferences.Editor editor = App.preferences.edit();
        // E.g. two taps up from 0.5 store about 0.7, which ActivityPreAzan then uses for its own
        // sound.
        editor.putFloat(volumeKey, volume);
        editor.apply();
        editor.commit();
        super.onDestroy();
    }
}
