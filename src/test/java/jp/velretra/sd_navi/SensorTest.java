/*
 * Drives MainActivity under Robolectric, feeds it simulated location, GNSS status and sensor
 * events through the shadow LocationManager and SensorManager, and then reads back the texts on
 * screen. Each test first starts the activity through the shared AppHost helpers, so the app's
 * listeners are registered before any event is sent. The missing-sensor test instead removes the
 * sensor between prepare and run, so the activity finds it absent at startup.
 */
package jp.velretra.sd_navi;

import static jp.velretra.sd_navi.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;

/** Position, accuracy, satellites and direction from the sensors, and their errors. */
@RunWith(RobolectricTestRunner.class)
public class SensorTest {
    /**
     * Throws ClassCastException if the id names a view that is not a TextView.
     */
    private static String text(MainActivity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    @Test
    public void gpsFixShowsPositionAccuracyAndSatellites() {
        MainActivity act = start(null);
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(35.5);
        loc.setLongitude(138.75);
        loc.setAccuracy(12);
        loc.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(loc);
        // In addSatellite the eighth argument is usedInFix: it is true for svid 1 and false for
        // svid 2, which is why the screen shows one used out of two seen.
        GnssStatus status = new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 1, 30, 40, 100, true, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 2, 20, 10, 200, true, true, false, false, 0, false, 0)
                .build();
        shadowOf(lm).sendGnssStatus(status);
        // Gives the app 100 ms to push the simulated fix and status through to the views before
        // they are read.
        idle(100);
        // 0.5 degrees × 60 gives exactly 30 minutes and no seconds.
        assertEquals("北緯 35°30′00″", text(act, R.id.text_GpsLatitude));
        assertEquals("東経 138°45′00″", text(act, R.id.text_GpsLongitude));
        assertEquals("精度 12m", text(act, R.id.text_GpsAccuracy));
        assertEquals("衛星 1/2", text(act, R.id.text_GpsSattelites));
        assertEquals(0xFF2E7D32, ((ColorDrawable) act.findViewById(R.id.text_GpsStat).getBackground()).getColor());
    }

    @Test
    public void positionTextCarriesRoundedSecondsIntoMinutesAndDegrees() {
        start(null);
        // Worked example: 0.6586 × 60 = 39.516, so 39 minutes, and 0.516 × 60 = 30.96 seconds,
        // which rounds to 31.
        assertEquals("北緯 35°39′31″", G.getDegText(true, 35.6586));
        assertEquals("東経 138°36′00″", G.getDegText(false, 138.60));
        // 0.999999 × 60 = 59.99994 minutes, and the leftover 0.99994 × 60 = 59.996 seconds rounds
        // to 60. That carries into 60 minutes and then into the degree, giving 36°00′00″.
        assertEquals("北緯 36°00′00″", G.getDegText(true, 35.999999));
    }

    @Test
    public void accelerometerAndMagnetShowTheDirection() {
        MainActivity act = start(null);
        SensorManager sm = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        Sensor acc = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), mag = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // upright in portrait, the back facing magnetic north
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[]{0, 9.8f, 0}).build());
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(mag, new float[]{0, -20f, -40f}).build());
        assertEquals("方位 -7.6°", text(act, R.id.text_DirDirection));
        // The optional minus allows the elevation to come out as negative zero after float
        // rounding.
        assertTrue(text(act, R.id.text_DirAngle).matches("仰角 -?0\\.0°"));
    }

    @Test
    public void missingAccelerometerShowsItsError() {
        prepare(true);
        SensorManager sm = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        // The sensor is removed before run so the activity looks for it only after it is gone.
        shadowOf(sm).removeSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
        run(null);
        assertTrue(dialogShown("加速度センサーがありません"));
    }
}
