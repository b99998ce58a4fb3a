/*
 * Shows a reminder screen before a prayer time or event, with today's Persian and lunar dates and
 * the sobh, zohr and maghrib times, while playing the bundled rabbana.mp3. onCreate holds a wake
 * lock, picks the message and volume preference from the "type" and "minute" extras, computes
 * today's times from the stored coordinates and calculation settings, and after two seconds asks
 * AzanScheduler to check and set the next alarm. volumeKey is shared between onCreate and
 * playAzan, so playAzan is called last, after volumeKey is chosen. onDestroy frees the player,
 * releases the wake lock and calls disableKeyguard.
 */
package com.prinovio.eslahiapps;

import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.prinovio.eslahiapps.calendar.CalendarDate;
import com.prayertimes.Coordinates;
import com.prayertimes.DateFormatter;
import com.prayertimes.PrayerName;
import com.prayertimes.PrayerTimeOfDay;

import java.util.Date;
import java.util.Map;

public class ActivityPreAzan extends AppCompatActivity {

    MediaPlayer player = new MediaPlayer();
    /**
     * Set in onCreate from the type extra before playAzan reads it.
     */
    String volumeKey = "";

    /**
     * Plays rabbana.mp3 from assets once, without looping; any exception is printed and leaves the
     * player silent.
     */
    public void playAzan() {
        try {
            if (player.isPlaying()) {
                player.stop();
                player.release();
            }
            AssetFileDescriptor file = getAssets().openFd("rabbana.mp3");
            player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            file.close();
            player.prepare();
            // Reads the level that ActivityPlayer saved under the same name, e.g. 0.7 after two
            // taps up there, or 0.5 if nothing was saved.
            float volume = App.preferences.getFloat(volumeKey, 0.5f);
            player.setVolume(volume, volume);
            player.setLooping(false);
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pre_azan);
        // Held for the life of this screen and released in onDestroy.
        AzanScheduler.acquireWakeLock(getApplicationContext());
        TextView typeView = (TextView) findViewById(R.id.txtPreAzanType);
        TextView cityView = (TextView) findViewById(R.id.txtPreAzanCity);
        TextView ghamariDateView = (TextView) findViewById(R.id.txtPreAzanGhamariDate);
        TextView persianDateView = (TextView) findViewById(R.id.txtPreAzanPersianDate);
        TextView maghribView = (TextView) findViewById(R.id.txtPreAzanMaghrib);
        TextView sobhView = (TextView) findViewById(R.id.txtPreAzanSobh);
        TextView zohrView = (TextView) findViewById(R.id.txtPreAzanZohr);
        TextView maghribDscView = (TextView) findViewById(R.id.txtPreAzanMaghribDsc);
        TextView sobhDscView = (TextView) findViewById(R.id.txtPreAzanSobhDsc);
        TextView zohrDscView = (TextView) findViewById(R.id.txtPreAzanZohrDsc);

        Bundle bundle = getIntent().getExtras();
        // A missing minute extra shows as 5.
        int minute = bundle.getInt("minute", 5);
        // type must be an int extra, since a missing one makes the unboxing cast throw. Types 0, 2
        // and 3 announce the minutes left before the sobh, zohr and maghrib azan, 1 sunrise and 4
        // religious midnight; for 1 and 4 a minute of 0 shows only the event name. Types 0 and 1
        // use the sobh volume, 2 zohr, 3 and 4 maghrib.
        switch ((int) bundle.get("type")) {
            case 0:
                typeView.setText(minute + " دقیقه مانده تا اذان صبح");
                volumeKey = "volume_sobh";
                break;
            case 1:
                if (minute == 0)
                    typeView.setText("طلوع آفتاب");
                else
                    typeView.setText(minute + " دقیقه مانده تا طلوع آفتاب");
                volumeKey = "volume_sobh";
                break;
            case 2:
                typeView.setText(minute + " دقیقه مانده تا اذان ظهر");
                volumeKey = "volume_zohr";
                break;
            case 3:
                typeView.setText(minute + " دقیقه مانده تا اذان مغرب");
                volumeKey = "volume_maghrib";
                break;
            case 4:
                if (minute == 0)
                    typeView.setText("نیمه شب شرعی");
                else
                    typeView.setText(minute + " دقیقه مانده تا نیمه شب شرعی");
                volumeKey = "volume_maghrib";
                break;
        }

        CalendarDate persianDate = new CalendarDate();
        AppHelper appHelper = AppHelper.getInstance();
        // These digit characters are passed to every date and time formatting call below.
        char[] nums = appHelper.getDigits(this);
        // Indexes 0 to 3 form the Persian date line, and index 4 is shown as the lunar date.
        String[] strings = appHelper.getDateParts(persianDate, nums);

        // Indexes 0 to 3 are joined with single spaces into one line.
        persianDateView.setText(strings[0] + " " + strings[1] + " " + strings[2] + " " + strings[3]);
        ghamariDateView.setText(strings[4]);

        Coordinates coordinates = appHelper.getCoordinates(App.appContext);

        DateFormatter dateFormatter = new DateFormatter(appHelper.getCalculationParameters(App.appContext));
        Date date = new Date(System.currentTimeMillis());
        // Times for today at the stored coordinates, keyed by PrayerName; each get below expects
        // its entry to be present.
        Map<PrayerName, PrayerTimeOfDay> azanDates = dateFormatter.getPrayerTimes(date, coordinates);

        maghribView.setText(appHelper.formatNumber(appHelper.padNumber(azanDates.get(PrayerName.Maghrib).getHour()), nums) + ":" + appHelper.formatNumber(appHelper.padNumber(azanDates.get(PrayerName.Maghrib).getMinute()), nums));
        zohrView.setText(appHelper.formatNumber(appHelper.padNumber(azanDates.get(PrayerName.Dhuhr).getHour()), nums) + ":" + appHelper.formatNumber(appHelper.padNumber(azanDates.get(PrayerName.Dhuhr).getMinute()), nums));
        // The sobh row shows the Imsak time, not Fajr.
        sobhView.setText(appHelper.formatNumber(appHelper.padNumber(azanDates.get(PrayerName.Imsak).getHour()), nums) + ":" + appHelper.formatNumber(appHelper.padNumber(azanDates.get(PrayerName.Imsak).getMinute()), nums));

        appHelper.applyFont(typeView);
        // Set after applyFont so the bold face replaces whatever font applyFont chose.
        typeView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/IRANSansMobile_Bold.ttf"));
        appHelper.applyFont(cityView);
        appHelper.applyFont(ghamariDateView);
        appHelper.applyFont(persianDateView);
        persianDateView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/IRANSansMobile_Bold.ttf"));
        appHelper.applyFont(maghribView);
        appHelper.applyFont(sobhView);
        appHelper.applyFont(zohrView);
        appHelper.applyFont(maghribDscView);
        maghribDscView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/IRANSansMobile_Bold.ttf"));
        appHelper.applyFont(sobhDscView);
        sobhDscView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/IRANSansMobile_Bold.ttf"));
        appHelper.applyFont(zohrDscView);
        zohrDscView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/IRANSansMobile_Bold.ttf"));

        FloatingActionButton fabPause = (FloatingActionButton) findViewById(R.id.fabPreAzan);
        fabPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (player.isPlaying()) {
                        // pause() keeps the player prepared, so a later start() resumes it.
                        player.pause();
                    } else
                        player.start();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        });

        // Created on the UI thread in onCreate, so the delayed check also runs on it, two seconds
        // after creation.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AzanScheduler.checkPreAzanAndSetAlarm();
            }
        }, 2000);

        // Runs last so volumeKey is already set from the type extra.
        playAzan();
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
        // Pairs with the acquireWakeLock call in onCreate.
        AzanScheduler.releaseWakeLock();
        AzanScheduler.disableKeyguard(getApplicationContext());
        super.onDestroy();
    }
}
