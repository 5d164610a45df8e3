/*
 * Checks what pad touches play through SoundPool: which sample a spot on each pad picks, the
 * volume and rate it plays at, repeats added by the sound effects, vibration and pad animation,
 * and how the tilt sensor moves volume and pitch. Preferences are written before start or before
 * restart, since tDrums reads them when it starts. Expected volumes are worked out from the set
 * volume squared and the factors each feature applies.
 */
package com.ralbedex.tdrums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.view.MotionEvent;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSoundPool.Playback;

public class PadsTest extends DrumsTest {
    @Test
    public void centreAndRimPlayTheirRingsAtVolumeSquared() throws Exception {
        start();
        tap(1, 0.5f, 0.5f);
        // Pad 2 at 0.9 of its width is near the rim and picks krajnom, while pad 1's centre picks
        // crnog.
        tap(2, 0.9f, 0.5f);
        Playback centre = plays(R.raw.crnog).get(0);
        // 0.81 is 0.9 squared, just as the tilt test's 0.25 is 0.5 squared for a set_volume of 50.
        assertEquals(0.81f, centre.leftVolume, 1e-4);
        assertEquals(0.81f, centre.rightVolume, 1e-4);
        assertEquals(1, plays(R.raw.krajnom).size());
        assertEquals(0, plays(R.raw.srednog).size() + plays(R.raw.krajnog).size() + plays(R.raw.srednom).size() + plays(R.raw.crnom).size());
    }

    @Test
    public void outsideTheEllipseIsSilent() throws Exception {
        start();
        // A corner point lies outside the pad's ellipse, so none of pad 1's rings plays.
        tap(1, 0.1f, 0.1f);
        assertTrue(plays(R.raw.crnog).isEmpty() && plays(R.raw.srednog).isEmpty() && plays(R.raw.krajnog).isEmpty());
    }

    @Test
    public void aHeldFingerSoundsOnceUntilLifted() throws Exception {
        start();
        touch(MotionEvent.ACTION_DOWN, 1, 0.5f, 0.5f);
        // A move that stays inside the same ring plays nothing more; only a new down does.
        touch(MotionEvent.ACTION_MOVE, 1, 0.52f, 0.5f);
        assertEquals(1, plays(R.raw.crnog).size());
        touch(MotionEvent.ACTION_UP, 1, 0.52f, 0.5f);
        tap(1, 0.5f, 0.5f);
        assertEquals(2, plays(R.raw.crnog).size());
    }

    @Test
    public void velocityComesFromTouchSizeOrPressure() throws Exception {
        prefs().edit().putBoolean("set_velocity", true).putBoolean("set_keypresses", false).commit();
        start();
        // Pressure 1 and size 0.1; with these settings velocity comes from size, giving the 0.4
        // factor in the expected volume.
        touch(MotionEvent.ACTION_DOWN, 1, 0.5f, 0.5f, 1, 0.1f);
        touch(MotionEvent.ACTION_UP, 1, 0.5f, 0.5f, 1, 0.1f);
        assertEquals(0.9f * 0.4f * 0.9f, plays(R.raw.crnog).get(0).leftVolume, 1e-4);
        // With set_alternative off, pressure is read instead, and 0.2 gives the 0.6 factor.
        prefs().edit().putBoolean("set_alternative", false).commit();
        restart();
        touch(MotionEvent.ACTION_DOWN, 1, 0.5f, 0.5f, 0.2f, 1);
        assertEquals(0.9f * 0.6f * 0.9f, plays(R.raw.crnog).get(1).leftVolume, 1e-4);
        // With set_keypresses off the pad gets no animation.
        assertNull(activity.findViewById(R.id.pad1).getAnimation());
    }

    @Test
    public void aHitVibratesForTheSetTimeAndAnimatesThePad() throws Exception {
        prefs().edit().putString("set_vtime", "35").commit();
        start();
        tap(2, 0.5f, 0.5f);
        // set_vtime is in milliseconds and reaches the vibrator as 35.
        assertEquals(35, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertNotNull(activity.findViewById(R.id.pad2).getAnimation());
    }

    @Test
    public void effectsAddEchoesADetunedDoubleOrSplitStereo() throws Exception {
        prefs().edit().putString("set_effect", "1").putBoolean("set_keypresses", false).commit();
        start();
        tap(1, 0.5f, 0.5f);
        // Effect 1's first echo has not played at 82 ms.
        idle(82);
        assertEquals(1, plays(R.raw.crnog).size());
        idle(1);
        // At 83 ms the echo plays at 0.27 on the left and 0.10125 on the right.
        assertEquals(0.27f, plays(R.raw.crnog).get(1).leftVolume, 1e-4);
        assertEquals(0.10125f, plays(R.raw.crnog).get(1).rightVolume, 1e-4);
        idle(98);
        // The second echo comes 98 ms later, at 181 ms, at 0.0225.
        assertEquals(0.0225f, plays(R.raw.crnog).get(2).leftVolume, 1e-4);

        prefs().edit().putString("set_effect", "2").putString("set_delay", "300").commit();
        restart();
        tap(2, 0.5f, 0.5f);
        // Effect 2 repeats after set_delay: nothing more by 299 ms, and two more plays by 600 ms.
        idle(299);
        assertEquals(1, plays(R.raw.srednom).size());
        idle(301);
        assertEquals(3, plays(R.raw.srednom).size());

        prefs().edit().putString("set_effect", "3").commit();
        restart();
        tap(2, 0.5f, 0.5f);
        // Effect 3 plays the hit twice; these are rows 3 and 4, after the three plays of effect 2.
        List<Playback> doubled = plays(R.raw.srednom).subList(3, 5);
        // The double plays at 0.6 of the hit's volume and at a rate 0.25 percent higher.
        assertEquals(0.81f * 0.6f, doubled.get(1).leftVolume, 1e-4);
        assertEquals(doubled.get(0).rate * 1.0025f, doubled.get(1).rate, 1e-6);

        prefs().edit().putString("set_effect", "4").commit();
        restart();
        tap(2, 0.5f, 0.5f);
        // Effect 4 plays the hit twice, once fully left and once fully right.
        List<Playback> split = plays(R.raw.srednom).subList(5, 7);
        assertEquals(0, split.get(0).rightVolume, 0);
        assertEquals(0, split.get(1).leftVolume, 0);
    }

    @Test
    public void tiltMovesVolumeAroundTheSetVolumeAndThePitch() throws Exception {
        // A shadow accelerometer, registered before start so tDrums can find it.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(accelerometer);
        prefs().edit().putBoolean("set_sensor", true).putString("set_volume", "50").commit();
        start();
        // Gravity along z alone, the device lying flat, leaves the set volume: 0.5 squared is
        // 0.25.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, 9.8f}).build());
        tap(1, 0.5f, 0.5f);
        assertEquals(0.25f, plays(R.raw.crnog).get(0).leftVolume, 1e-4);
        // With x at 4 and y at -10 the expected volume becomes 0.625 squared and the rate 0.75.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {4, -10, 0}).build());
        tap(1, 0.5f, 0.5f);
        assertEquals(0.625f * 0.625f, plays(R.raw.crnog).get(1).leftVolume, 1e-4);
        assertEquals(0.75f, plays(R.raw.crnog).get(1).rate, 1e-4);
    }

    @Test
    public void tiltWithoutASensorSaysSo() throws Exception {
        // No sensor is added here, so turning set_sensor on finds none.
        prefs().edit().putBoolean("set_sensor", true).commit();
        start();
        assertEquals("Sorry, your device doesn't have a tilt sensor", toast());
    }
}
