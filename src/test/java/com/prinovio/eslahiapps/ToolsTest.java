/*
 * Robolectric tests for the stopwatch, the compass and the date calculator. The stopwatch test
 * advances the main looper's clock to check the display, a lap and stopping, then checks that its
 * timer is cancelled on destroy. The compass test feeds shadow sensor events and reads the final
 * rotation of the dial and the arrow from their animations, for a stored city's coordinates. The
 * date calculator test only checks that the screen opens.
 */
package com.prinovio.eslahiapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    @Test
    public void stopwatchCountsInPersianDigitsLapsAndStops() {
        ActivityController<ActivityStopwatch> controller = Robolectric.buildActivity(ActivityStopwatch.class).setup();
        ActivityStopwatch a = controller.get();
        TextView min = (TextView) a.findViewById(R.id.txtMin);
        TextView sec = (TextView) a.findViewById(R.id.txtSec);
        // Robolectric leaves the window's visibility GONE, and a Chronometer only runs in a shown window
        a.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        a.findViewById(R.id.txtStopWatchStart).performClick();
        // 65,417 ms is 1 minute 5.417 seconds, so the chronometer should read about 01:05.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(65417));
        // The views follow the chronometer's own "mm:ss", in Persian digits
        String shown = a.chronometer.getText().toString();
        // Only the minute and tens of seconds are fixed, since the last digit depends on when the
        // chronometer ticks.
        assertTrue(shown, shown.startsWith("01:0"));
        assertEquals("۰۱", min.getText().toString());
        // Turns the chronometer's last digit into a Persian digit by offset: '5' - '0' + '۰' gives
        // '۵'.
        assertEquals("۰" + (char) ('۰' + shown.charAt(4) - '0'), sec.getText().toString());

        a.findViewById(R.id.txtStopWatchRec).performClick();
        ListView laps = (ListView) a.findViewById(R.id.lstStopWatchRecs);
        assertEquals(1, laps.getAdapter().getCount());
        // the lap's milliseconds are those of the time run
        assertEquals("1.   " + shown + ":417", laps.getAdapter().getItem(0).toString());

        a.findViewById(R.id.txtStopWatchStop).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Five more idle seconds must leave the display frozen.
        assertEquals(shown, a.chronometer.getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.txtStopWatchStart).getVisibility());

        // leaving the screen ends its timer
        controller.pause().stop().destroy();
        // A cancelled Timer refuses new tasks, so the throw shows that destroy cancelled it.
        assertThrows(IllegalStateException.class, () -> a.timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 1));
    }

    /**
     * Starts the view's rotation animation at 0, samples it at 1000 ms and reads the angle from
     * the matrix as atan2(skewY, scaleX) in degrees.
     */
    private static float endAngle(View v) {
        Animation rotation = v.getAnimation();
        rotation.setStartTime(0);
        Transformation t = new Transformation();
        rotation.getTransformation(1000, t);
        float[] m = new float[9];
        t.getMatrix().getValues(m);
        return (float) Math.toDegrees(Math.atan2(m[Matrix.MSKEW_Y], m[Matrix.MSCALE_X]));
    }

    @Test
    public void compassTurnsWithSensorsAndArrowPointsToQiblaOfStoredCity() {
        // Tehran
        App.preferences.edit().putString("city_lat", "35.6892").putString("city_lng", "51.3890").commit();
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetometer);
        // The compass screen is built after both sensors are added, so it can register for them.
        ActivityCompass a = Robolectric.buildActivity(ActivityCompass.class).setup().get();

        // Lying flat with its top to the east: north is on the phone's left
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{0, 0, 9.81f}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(magnetometer).setValues(new float[]{-20, 0, -40}).build());

        float compass = endAngle(a.findViewById(R.id.compassImage));
        float arrow = endAngle(a.findViewById(R.id.arrowImage));
        // With north on the phone's left, the dial turns -90 degrees, within half a degree.
        assertEquals(-90, compass, 0.5);
        // Qibla from Tehran lies some 30 to 40 degrees west of south
        float qibla = ((arrow - compass) % 360 + 360) % 360 - 180;
        assertTrue("qibla " + qibla, qibla > 25 && qibla < 40);

        // From Cairo, west of the Kaaba, the qibla lies east of south
        App.preferences.edit().putString("city_lat", "30.0444").putString("city_lng", "31.2357").commit();
        // The private qiblaBearing of a new screen is read by reflection, for the city stored just
        // before.
        double cairo = ReflectionHelpers.getField(Robolectric.buildActivity(ActivityCompass.class).setup().get(), "qiblaBearing");
        assertEquals(-40.1, cairo, 1);
    }

    @Test
    public void dateCalculatorOpens() {
        ActivityDateCalculator a = Robolectric.buildActivity(ActivityDateCalculator.class).setup().get();
        // The content container holds a single child view.
        assertEquals(1, ((ViewGroup) a.findViewById(android.R.id.content)).getChildCount());
    }
}
