package com.ralbedex.tdrums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowSoundPool.Playback;

public class PadsTest extends DrumsTest {
    @Test
    public void centreAndRimPlayTheirRingsAtVolumeSquared() throws Exception {
        start();
        tap(1, 0.5f, 0.5f);
        tap(2, 0.9f, 0.5f);
        Playback centre = plays(R.raw.crnog).get(0);
        assertEquals(0.81f, centre.leftVolume, 1e-4);
        assertEquals(0.81f, centre.rightVolume, 1e-4);
        assertEquals(1000, centre.priority);
        assertEquals(1, plays(R.raw.krajnom).size());
        assertEquals(0, plays(R.raw.srednog).size() + plays(R.raw.krajnog).size() + plays(R.raw.srednom).size() + plays(R.raw.crnom).size());
    }

    @Test
    public void outsideTheEllipseIsSilent() throws Exception {
        start();
        tap(1, 0.1f, 0.1f);
        assertTrue(plays(R.raw.crnog).isEmpty() && plays(R.raw.srednog).isEmpty() && plays(R.raw.krajnog).isEmpty());
    }

    @Test
    public void aHeldFingerSoundsOnceUntilLifted() throws Exception {
        start();
        touch(MotionEvent.ACTION_DOWN, 1, 0.5f, 0.5f);
        touch(MotionEvent.ACTION_MOVE, 1, 0.52f, 0.5f);
        assertEquals(1, plays(R.raw.crnog).size());
        touch(MotionEvent.ACTION_UP, 1, 0.52f, 0.5f);
        tap(1, 0.5f, 0.5f);
        assertEquals(2, plays(R.raw.crnog).size());
    }

    @Test
    public void velocityVibrationAndAnimationFollowTheSettings() throws Exception {
        prefs().edit().putBoolean("set_velocity", true).putString("set_vtime", "35").commit();
        start();
        // MotionEvent.obtain gives size 1: four times that is capped at full volume.
        tap(1, 0.5f, 0.5f);
        assertEquals(0.81f, plays(R.raw.crnog).get(0).leftVolume, 1e-4);
        assertEquals(35, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertNotNull(activity.findViewById(R.id.pad1).getAnimation());
    }
}
