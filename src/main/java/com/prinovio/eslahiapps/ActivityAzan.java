/*
 * Shows the azan screen for one prayer and plays its audio. onCreate reads the integer "type"
 * extra (0, 1 or 2) to pick the title and the two preference keys. It then fills in the place,
 * today's dates and three prayer times, schedules the next alarm through AzanScheduler and calls
 * playAzan. playAzan reads azanFileKey and volumeKey, so it relies on onCreate setting them first.
 * The floating button toggles the same player, and onDestroy stops and releases it along with the
 * wake lock taken in onCreate.
 */
package com.prinovio.eslahiapps;

import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.prinovio.eslahiapps.calendar.CalendarDate;
import com.prayertimes.Coordinates;
import com.prayertimes.DateFormatter;
import com.prayertimes.PrayerName;
import com.prayertimes.PrayerTimeOfDay;

import java.io.File;
import java.util.Date;
import java.util.Map;

public class ActivityAzan extends AppCompatActivity {

	/**
	 * One player is shared by playAzan, the button listener and onDestroy, and it is the
	 * activity's only playback state.
	 */
	MediaPlayer player = new MediaPlayer();
	/**
	 * These stay empty until onCreate's switch sets them; for any other type playAzan looks up
	 * empty keys and gets the defaults "1.mp3" and 0.5.
	 */
	String azanFileKey = "";
	String volumeKey = "";

	/**
	 * Plays the file named under azanFileKey in App.doaDirPath, or the bundled asset when that
	 * file is absent, once, at the stored volume. Any exception is printed and swallowed, so the
	 * screen stays up with no sound.
	 */
	public void playAzan() {
		try {
			if (player.isPlaying()) {
				player.stop();
				player.release();
			}
			// The path is joined with no separator, so App.doaDirPath must already end with one;
			// "1.mp3" is used when nothing is stored under the key.
			File doaFile = new File(App.doaDirPath
					+ App.preferences.getString(azanFileKey, "1.mp3"));
			if (doaFile.exists()) {
				player.setDataSource(doaFile.getAbsolutePath());
			} else {
				// fall back to the azan bundled in the assets
				AssetFileDescriptor afd;
				afd = getAssets().openFd("moazzenzade.mp3");
				player.setDataSource(afd.getFileDescriptor(),
						afd.getStartOffset(), afd.getLength());
				afd.close();
			}
			// prepare is synchronous and must finish before start is valid.
			player.prepare();
			// The stored value is applied to both channels, and 0.5 is used when none is stored.
			float v = App.preferences.getFloat(volumeKey, 0.5f);
			player.setVolume(v, v);
			player.setLooping(false);
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_azan);
		// Keeps the device awake while this screen is shown; onDestroy releases it.
		AzanScheduler.acquireWakeLock(getApplicationContext());

		final TextView azan_type = (TextView) findViewById(R.id.txtAzanType);
		TextView city_name = (TextView) findViewById(R.id.txtAzanCity);
		TextView ghamari = (TextView) findViewById(R.id.txtAzanGhamariDate);
		TextView date = (TextView) findViewById(R.id.txtAzanPersianDate);
		TextView maghrib = (TextView) findViewById(R.id.txtAzanMaghrib);
		TextView sobh = (TextView) findViewById(R.id.txtAzanSobh);
		TextView zohr = (TextView) findViewById(R.id.txtAzanZohr);
		TextView maghrib_dsc = (TextView) findViewById(R.id.txtAzanMaghribDsc);
		TextView sobh_dsc = (TextView) findViewById(R.id.txtAzanSobhDsc);
		TextView zohr_dsc = (TextView) findViewById(R.id.txtAzanZohrDsc);
		// The intent must carry extras with an Integer under "type", or this line throws and the
		// activity fails to start.
		int azanType = (Integer) getIntent().getExtras().get("type");
		switch (azanType) {
		case 0:
			azan_type.setText("اذان صبح");
			azanFileKey = "moazzen_sobh";
			volumeKey = "volume_sobh";
			break;
		case 1:
			azan_type.setText("اذان ظهر");
			azanFileKey = "moazzen_zohr";
			volumeKey = "volume_zohr";
			break;
		case 2:
			azan_type.setText("اذان مغرب");
			azanFileKey = "moazzen_maghrib";
			volumeKey = "volume_maghrib";
			break;
		default:
			break;
		}
		city_name.setText("به افق "
				+ App.preferences.getString("city_name", "تهران"));
		CalendarDate today = new CalendarDate();
		AppHelper h = AppHelper.getInstance();
		// The same digit set is passed to every formatNumber call, so all numbers on screen use
		// one set of digits.
		char[] faChar = h.getDigits(this);
		// Parts 0 to 3 form the date line, with part 1 run through formatNumber; part 4 goes to
		// the second date view.
		String[] sToday = h.getDateParts(today, faChar);
		date.setText(sToday[0] + " " + h.formatNumber(sToday[1], faChar) + " "
				+ sToday[2] + " " + sToday[3]);
		ghamari.setText(sToday[4]);

		Coordinates coordinate = h.getCoordinates(App.appContext);
		// Computes today's times for the stored coordinates and calculation parameters; each shown
		// time is hour and minute, each passed through padNumber and formatNumber and joined by a
		// colon.
		Map<PrayerName, PrayerTimeOfDay> todayPrayers = new DateFormatter(
				h.getCalculationParameters(App.appContext)).getPrayerTimes(new Date(
				System.currentTimeMillis()), coordinate);
		maghrib.setText(h.formatNumber(h.padNumber(todayPrayers.get(PrayerName.Maghrib)
				.getHour()), faChar)
				+ ":"
				+ h.formatNumber(h.padNumber(todayPrayers.get(PrayerName.Maghrib).getMinute()), faChar));
		zohr.setText(h.formatNumber(h.padNumber(todayPrayers.get(PrayerName.Dhuhr).getHour()),
				faChar)
				+ ":"
				+ h.formatNumber(h.padNumber(todayPrayers.get(PrayerName.Dhuhr).getMinute()), faChar));
		// The morning field shows the Imsak entry.
		sobh.setText(h.formatNumber(h.padNumber(todayPrayers.get(PrayerName.Imsak).getHour()),
				faChar)
				+ ":"
				+ h.formatNumber(h.padNumber(todayPrayers.get(PrayerName.Imsak).getMinute()), faChar));

		// applyFont runs first on each view; where a bold asset typeface is set afterwards, it
		// replaces whatever applyFont set.
		h.applyFont(azan_type);
		azan_type.setTypeface(Typeface.createFromAsset(getAssets(),
				"fonts/IRANSansMobile_Bold.ttf"));
		h.applyFont(city_name);
		h.applyFont(ghamari);
		h.applyFont(date);
		date.setTypeface(Typeface.createFromAsset(getAssets(),
				"fonts/IRANSansMobile_Bold.ttf"));
		h.applyFont(maghrib);
		h.applyFont(sobh);
		h.applyFont(zohr);
		h.applyFont(maghrib_dsc);
		maghrib_dsc.setTypeface(Typeface.createFromAsset(getAssets(),
				"fonts/IRANSansMobile_Bold.ttf"));
		h.applyFont(sobh_dsc);
		sobh_dsc.setTypeface(Typeface.createFromAsset(getAssets(),
				"fonts/IRANSansMobile_Bold.ttf"));
		h.applyFont(zohr_dsc);
		zohr_dsc.setTypeface(Typeface.createFromAsset(getAssets(),
				"fonts/IRANSansMobile_Bold.ttf"));

		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fabAzan);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Toggles playback; a paused player starts again where it stopped.
					if (player.isPlaying()) {
						player.pause();
					} else {
						player.start();
					}
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
		});
		// The next alarm is scheduled each time this screen opens, and playback starts after that.
		AzanScheduler.setNextAzanAlarm();
		playAzan();
	}

	@Override
	protected void onDestroy() {
		try {
			// stop and release sit in separate try blocks, so a failing stop in a bad player state
			// still lets release and the wake-lock cleanup run.
			player.stop();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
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
