/*
 * Shows a compass dial and a qibla arrow that turn with the device heading. onCreate computes a
 * fixed qibla angle once from the stored "city_lat" and "city_lng" and the Kaaba's coordinates.
 * onResume registers the accelerometer and magnetometer listeners, and onPause unregisters them.
 * Each event stores the latest reading of its sensor; once both sensors have reported, the heading
 * is derived and both images are animated from their previous angles to the new ones.
 */
package com.prinovio.eslahiapps;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

public class ActivityCompass extends AppCompatActivity implements SensorEventListener {

	private SensorManager sensorManager;
	private Sensor accelerometer, magnetometer;
	/**
	 * The flags stay false until each sensor's first event, so no heading is computed from the
	 * zero-filled arrays.
	 */
	private float[] gravityValues = new float[3];
	private float[] geomagneticValues = new float[3];
	private boolean hasGravityData = false;
	private boolean hasGeomagneticData = false;
	private float[] rotationMatrix = new float[9];
	private float[] orientationAngles = new float[3];
	/**
	 * These hold the angles the images were last rotated to, used as the start of the next
	 * animation so rotation continues from where it stopped.
	 */
	private float compassAngle = 0f;
	private float arrowAngle = 0f;
	private ImageView compassImageView, arrowImageView;
	private double qiblaBearing = 0.0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_compass);
		// Both preferences must hold numeric strings; a null or unparsable value throws here.
		double lat = Double.parseDouble(App.preferences.getString("city_lat", null));
		double lng = Double.parseDouble(App.preferences.getString("city_lng", null));

		double kaabaLat = 21.4225;
		double kaabaLng = 39.8262;
		float[] distToKaaba = new float[1];
		android.location.Location.distanceBetween(lat, lng, kaabaLat, kaabaLng, distToKaaba);
		float[] eastWestDist = new float[1];
		// This is the distance along the city's own latitude to the Kaaba's longitude.
		android.location.Location.distanceBetween(lat, lng, lat, kaabaLng, eastWestDist);
		// approximate qibla angle from the east-west distance and the direct distance to the Kaaba,
		// towards the west when the Kaaba lies west of the city
		qiblaBearing = Math.toDegrees(Math.asin(eastWestDist[0] / distToKaaba[0])) * Math.signum(lng - kaabaLng);

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

		compassImageView = (ImageView) findViewById(R.id.compassImage);
		arrowImageView = (ImageView) findViewById(R.id.arrowImage);
	}

	@Override
	protected void onPause() {
		super.onPause();
		sensorManager.unregisterListener(this, accelerometer);
		sensorManager.unregisterListener(this, magnetometer);
	}

	@Override
	protected void onResume() {
		super.onResume();
		sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
		sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor == accelerometer) {
			System.arraycopy(event.values, 0, gravityValues, 0, event.values.length);
			hasGravityData = true;
		} else if (event.sensor == magnetometer) {
			System.arraycopy(event.values, 0, geomagneticValues, 0, event.values.length);
			hasGeomagneticData = true;
		}
		if (hasGravityData && hasGeomagneticData) {
			SensorManager.getRotationMatrix(rotationMatrix, null, gravityValues, geomagneticValues);
			SensorManager.getOrientation(rotationMatrix, orientationAngles);
			// getOrientation returns the azimuth in radians from -π to π; adding 360 degrees and
			// taking modulo 360 maps it into 0 to 360, so -90 becomes 270.
			float azimuthAngle = (float) (Math.toDegrees(orientationAngles[0]) + 360) % 360;
			// The dial turns by minus the heading so the image's north keeps pointing north,
			// pivoting about its centre.
			RotateAnimation compassRA = new RotateAnimation(compassAngle, -azimuthAngle, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			compassRA.setDuration(250);
			// setFillAfter keeps the final rotation after the 250 ms animation ends; otherwise the
			// image would snap back.
			compassRA.setFillAfter(true);
			// The arrow is the dial rotation plus 180 plus the qibla angle; for example, a heading
			// of 0 and a qibla angle of 30 set the arrow to 210 degrees.
			float arrowAzimuth = (float) (-azimuthAngle + 180 + qiblaBearing);
			RotateAnimation arrowRA = new RotateAnimation(arrowAngle, arrowAzimuth, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			arrowRA.setDuration(250);
			arrowRA.setFillAfter(true);
			compassImageView.startAnimation(compassRA);
			arrowImageView.startAnimation(arrowRA);
			compassAngle = -azimuthAngle;
			arrowAngle = arrowAzimuth;
		}
	}
}
