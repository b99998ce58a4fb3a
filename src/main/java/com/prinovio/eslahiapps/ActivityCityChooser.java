/*
 * Lets the user set the location that other screens read from App.preferences under "city",
 * "city_name", "city_en", "city_lat" and "city_lng". A place is taken either from a sorted
 * single-choice list built from four resource arrays, or from a GPS fix after the location
 * permission is granted. A GPS fix stores the index 1000 together with the typed name. onCreate
 * must call initViews before restoreSelection and bindListeners, since both use the views and
 * dialog it creates. Leaving through OK or back opens the main or weather screen depending on App
 * flags, and onDestroy reschedules the azan alarms for the stored place.
 */
package com.prinovio.eslahiapps;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

public class ActivityCityChooser extends AppCompatActivity {

	private Button okButton;
	private TextView latitudeView, longitudeView, cityHintView, cityNameLabel;
	private AutoCompleteTextView cityNameInput;
	/**
	 * Built once in initViews and shown each time the city label is tapped.
	 */
	AlertDialog cityDialog;
	private CityData cityData;

	private void initViews() {
		cityNameInput = (AutoCompleteTextView) findViewById(R.id.aCTxtCityName);
		latitudeView = (TextView) findViewById(R.id.txtLat);
		longitudeView = (TextView) findViewById(R.id.txtLng);
		okButton = (Button) findViewById(R.id.btnOk);
		cityHintView = (TextView) findViewById(R.id.txtCityHint);
		cityNameLabel = (TextView) findViewById(R.id.txtCityCityName);

		// The four arrays are used in parallel: one index gives a city's entry in each of them,
		// and CityData looks names up across them.
		cityData = new CityData(getResources().getStringArray(R.array.cities_fa), getResources()
				.getStringArray(R.array.cities_en), getResources().getStringArray(R.array.cities_lat),
				getResources().getStringArray(R.array.cities_lng));

		AlertDialog.Builder cityBuilder = new AlertDialog.Builder(this);
		// Preselects the stored "city" index, or 95 when nothing is stored.
		cityBuilder.setSingleChoiceItems(cityData.getSortedNames(), App.preferences.getInt("city", 95), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String cityName = cityData.getSortedNames()[which];
				SharedPreferences.Editor preferencesEditor = App.preferences.edit();
				// which is a position in the sorted names, so the stored index comes from
				// cityData.indexOf instead.
				preferencesEditor.putInt("city", cityData.indexOf(cityName, false));
				preferencesEditor.putString("city_name", cityName);
				preferencesEditor.putString("city_en", cityData.getEnglishName(cityName));
				// substring(1) drops the first character of each coordinate string;
				// restoreSelection strips the same character when it shows a listed city.
				preferencesEditor.putString("city_lat", cityData.getLatitude(cityName, false).substring(1));
				preferencesEditor.putString("city_lng", cityData.getLongitude(cityName, false).substring(1));
				// apply writes in the background; the label is updated right away without waiting
				// for it.
				preferencesEditor.apply();
				dialog.cancel();
				cityNameLabel.setText(cityName);
			}
		});
		cityDialog = cityBuilder.create();
	}

	/**
	 * A GPS location (index 1000) is shown from the stored strings, while a listed city is shown
	 * from the resource arrays at the stored index.
	 */
	private void restoreSelection() {
		String[] arrayOfCityNames = getResources().getStringArray(R.array.cities_fa);
		ArrayAdapter arrayAdapterOfCityNames = new ArrayAdapter(this, android.R.layout.simple_list_item_1,
				arrayOfCityNames);
		cityNameInput.setAdapter(arrayAdapterOfCityNames);

		AppHelper.getInstance().applyFont(latitudeView);
		AppHelper.getInstance().applyFont(longitudeView);
		latitudeView.setTextColor(Color.BLACK);
		longitudeView.setTextColor(Color.BLACK);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// 1000 marks a location taken from GPS instead of the city list
		if (prefs.getInt("city", 95) == 1000) {
			cityNameInput.setText(prefs.getString("city_name", null));
			cityNameLabel.setText(prefs.getString("city_name", null));
			latitudeView.setText(prefs.getString("city_lat", null));
			longitudeView.setText(prefs.getString("city_lng", null));
		} else {
			// The stored index must lie within the resource arrays; 95 is used when none is
			// stored.
			cityNameInput.setText(getResources().getStringArray(R.array.cities_fa)[prefs.getInt("city", 95)]);
			cityNameLabel.setText(prefs.getString("city_name", null));
			latitudeView.setText(getResources().getStringArray(R.array.cities_lat)[prefs.getInt("city", 95)]
					.substring(1));
			longitudeView.setText(getResources().getStringArray(R.array.cities_lng)[prefs.getInt("city", 95)]
					.substring(1));
		}
		AppHelper.getInstance().applyFont(cityHintView);
		AppHelper.getInstance().applyFont(cityNameLabel);
	}

	private void bindListeners() {
		cityNameLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cityDialog.show();
			}
		});

		cityHintView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 10001 is the request code that onRequestPermissionsResult matches, and GPS is
				// only started after the permission is granted.
				requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 10001);
			}
		});

		// Both OK and back go to ActivityMain when App.cityChanged is set, otherwise to
		// ActivityWeather when App.cityChooserOpen is set, otherwise they just close.
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (App.cityChanged) {
					Intent intent = new Intent(ActivityCityChooser.this, ActivityMain.class);
					ActivityCityChooser.this.startActivity(intent);
				} else if (App.cityChooserOpen) {
					Intent intent = new Intent(ActivityCityChooser.this, ActivityWeather.class);
					ActivityCityChooser.this.startActivity(intent);
				}
				ActivityCityChooser.this.overridePendingTransition(R.anim.fade_in_splash, R.anim.fade_out_splash);
				ActivityCityChooser.this.finish();
			}
		});
	}

	/**
	 * When GPS is off, this only opens the system location settings, and the user must tap the
	 * hint again. Otherwise it shows a progress dialog that cannot be cancelled and waits for a
	 * fix.
	 */
	private void requestGpsLocation() {
		final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			this.startActivity(intent);
		} else {
			final ProgressDialog progress = new ProgressDialog(ActivityCityChooser.this);
			progress.setMessage("Loacating....");
			progress.setCancelable(false);

			LocationListener mlocListener = new LocationListener() {
				// The first fix is taken, and the listener is removed so the GPS stops.
				public void onLocationChanged(final android.location.Location location) {
					manager.removeUpdates(this);
					progress.cancel();
					SharedPreferences.Editor preferencesEditor = App.preferences.edit();
					// The name stored in both name fields is whatever the input box holds, and the
					// coordinates are stored as full decimal strings with no character stripped.
					preferencesEditor.putInt("city", 1000);
					preferencesEditor.putString("city_name", cityNameInput.getText().toString());
					preferencesEditor.putString("city_en", cityNameInput.getText().toString());
					preferencesEditor.putString("city_lat", location.getLatitude() + "");
					preferencesEditor.putString("city_lng", location.getLongitude() + "");
					ActivityCityChooser.this.finish();
					preferencesEditor.apply();
				}

				public void onProviderDisabled(final String provider) {
				}

				public void onProviderEnabled(final String provider) {
				}

				public void onStatusChanged(final String provider, final int status, final Bundle extras) {
				}
			};
			try {
				// Zero minimum time and distance ask for every update, and the listener removes
				// itself on the first one. On SecurityException the progress dialog is never
				// shown.
				manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mlocListener);
				progress.show();
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onBackPressed() {
		if (App.cityChanged) {
			Intent intent = new Intent(this, ActivityMain.class);
			startActivity(intent);
		} else if (App.cityChooserOpen) {
			Intent intent = new Intent(this, ActivityWeather.class);
			startActivity(intent);
		}
		overridePendingTransition(R.anim.fade_in_splash, R.anim.fade_out_splash);
		finish();
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_city_chooser);
		initViews();
		restoreSelection();
		bindListeners();
	}

	@Override
	protected void onDestroy() {
		// Alarms are recomputed when the chooser closes, so they use the location just stored.
		AzanScheduler.checkPreAzanAndSetAlarm();
		AzanScheduler.setNextAzanAlarm();
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 10001: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				requestGpsLocation();
			}
			break;
		}
		}
	}
}
