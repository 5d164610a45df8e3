/*
 * Records takes with the Rec button and taps, checks them by having T0 write the take to a file
 * and reading it back, and replays them with the Play button. A take is four parallel arrays of
 * times, kinds, keys and velocities, filled from index 0 with unused slots left at 0. Recording
 * and playback run in real time on background threads, so these tests sleep, then call
 * awaitBackground and idle before checking the clock, buttons and SoundPool plays.
 */
package com.ralbedex.tdrums;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Arrays;

import org.junit.Test;

public class TakeTest extends DrumsTest {
    private ImageView rec() {
        return activity.findViewById(R.id.Button_Rec);
    }

    private ImageView play() {
        return activity.findViewById(R.id.Button_Play);
    }

    private String clock() {
        return ((TextView) activity.findViewById(R.id.VremeTxt)).getText().toString();
    }

    /** The take's times, kinds, keys and velocities, as T0 saves them. */
    private Object[] savedTake() throws Exception {
        File file = new File(activity.getFilesDir(), "take.trk");
        // T0 writes the take to the given path; the four objects are read back in the order they
        // were written.
        activity.T0(file.getPath());
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return new Object[] {in.readObject(), in.readObject(), in.readObject(), in.readObject()};
        }
    }

    @Test
    public void recordStoresTimedHitsAndReleasesAndCountsSeconds() throws Exception {
        start();
        click(R.id.Button_Rec);
        assertEquals(R.drawable.button_rec__, shownImage(rec()));
        tap(1, 0.5f, 0.5f);
        // Real time, so the take's clock passes a second; idle then shows the clock update that
        // was posted to the looper.
        Thread.sleep(1300);
        idle(0);
        assertEquals("0:01", clock());
        tap(2, 0.9f, 0.5f);
        click(R.id.Button_Rec);
        idle(0);
        assertEquals("0:00", clock());
        assertEquals(R.drawable.button_rec, shownImage(rec()));
        Object[] take = savedTake();
        long[] times = (long[]) take[0];
        // Two taps give kinds 2, 1, 2, 1, a hit and a release each, then 0 in the first unused
        // slot.
        assertArrayEquals(new long[] {2, 1, 2, 1, 0}, Arrays.copyOf((long[]) take[1], 5));
        // Pad 1's centre is key 3 for both its hit and its release, and pad 2's rim is key 8.
        assertArrayEquals(new float[] {3, 3, 8}, Arrays.copyOf((float[]) take[2], 3), 0);
        // With set_velocity unset, the hit's velocity is 1.
        assertEquals(1, ((float[]) take[3])[0], 0);
        // The two hit times are at least the 1300 ms slept between the taps apart.
        assertTrue(times[2] - times[0] >= 1300);
        assertEquals(0, times[4]);
    }

    @Test
    public void recordingOverATakeAsksFirst() throws Exception {
        start();
        recordTake();
        click(R.id.Button_Rec);
        assertEquals("Overwrite active track?", question());
        // No keeps the old take and leaves recording off.
        dialog().findViewById(R.id.dialog_box_no).performClick();
        assertEquals(R.drawable.button_rec, shownImage(rec()));
        click(R.id.Button_Rec);
        dialog().findViewById(R.id.dialog_box_yes).performClick();
        assertEquals(R.drawable.button_rec__, shownImage(rec()));
        tap(2, 0.9f, 0.5f);
        click(R.id.Button_Rec);
        float[] keys = (float[]) savedTake()[2];
        // Slot 2 held the old take's second hit, key 6; it is 0 now, so the new take replaced the
        // old one rather than adding to it.
        assertArrayEquals(new float[] {8, 6, 0}, Arrays.copyOf(keys, 3), 0);
    }

    @Test
    public void aTakeEndsAt999Events() throws Exception {
        prefs().edit().putBoolean("set_keypresses", false).putBoolean("set_vibrate", false).commit();
        start();
        click(R.id.Button_Rec);
        // 500 taps would make 1000 events, one more than a take holds.
        for (int i = 0; i < 500; i++) {
            tap(1, 0.5f, 0.5f);
        }
        // Recording stopped by itself once the take was full.
        assertEquals(R.drawable.button_rec, shownImage(rec()));
        long[] times = (long[]) savedTake()[0];
        assertTrue(times[998] != 0);
        // Index 998 is the last filled slot, so 999 events in all.
        assertEquals(0, times[999]);
    }

    @Test
    public void playReplaysTheTakeWithItsSpacingThenStops() throws Exception {
        prefs().edit().putBoolean("set_loop", false).putBoolean("set_keypresses", false).commit();
        start();
        // The 300 ms between the two hits sets the playback's length.
        recordTake(300);
        long started = System.currentTimeMillis();
        click(R.id.Button_Play);
        assertEquals(R.drawable.button_play__, shownImage(play()));
        // Without a loop the playback ends after the take's last event, and the button goes back.
        awaitBackground();
        idle(0);
        assertEquals(R.drawable.button_play, shownImage(play()));
        // Playback spans the gap; the 290 bound allows 10 ms of timing slack.
        assertTrue(System.currentTimeMillis() - started >= 290);
        // Two of each: one from recording and one from playback.
        assertEquals(2, plays(R.raw.crnog).size());
        assertEquals(2, plays(R.raw.srednom).size());
        // The replayed hit plays at the same volume as it did live.
        assertEquals(0.81f, plays(R.raw.srednom).get(1).leftVolume, 1e-4);
    }

    @Test
    public void playStoppedAndPressedAgainPlaysTheWholeTakeOnce() throws Exception {
        prefs().edit().putBoolean("set_loop", false).putBoolean("set_keypresses", false).commit();
        start();
        recordTake(600);
        click(R.id.Button_Play);
        // Stops the first playback 300 ms in, before its second hit at 600 ms, then starts a new
        // one.
        Thread.sleep(300);
        click(R.id.Button_Play);
        click(R.id.Button_Play);
        // The first playback would have reached the second hit by now; the second has not.
        Thread.sleep(450);
        idle(0);
        assertEquals(R.drawable.button_play__, shownImage(play()));
        assertEquals(1, plays(R.raw.srednom).size());
        awaitBackground();
        // Once the second playback ends, pad 1 has its recorded hit plus one play per playback.
        assertEquals(3, plays(R.raw.crnog).size());
        assertEquals(2, plays(R.raw.srednom).size());
    }

    @Test
    public void playLoopsUntilPressedAgainAndStopsWhenTheAppIsLeft() throws Exception {
        prefs().edit().putBoolean("set_keypresses", false).commit();
        start();
        click(R.id.Button_Rec);
        touch(MotionEvent.ACTION_DOWN, 1, 0.5f, 0.5f);
        Thread.sleep(100);
        touch(MotionEvent.ACTION_UP, 1, 0.5f, 0.5f);
        // Play during recording stops the recording and starts looping the take.
        click(R.id.Button_Play);
        assertEquals(R.drawable.button_rec, shownImage(rec()));
        assertEquals(R.drawable.button_play__, shownImage(play()));
        Thread.sleep(350);
        click(R.id.Button_Play);
        assertEquals(R.drawable.button_play, shownImage(play()));
        // Gives the loop thread time to end before the plays are counted.
        Thread.sleep(150);
        int played = plays(R.raw.crnog).size();
        // The take lasts 100 ms, so 350 ms of looping replays its hit three times or so.
        assertTrue(played >= 3);
        Thread.sleep(250);
        assertEquals(played, plays(R.raw.crnog).size());

        click(R.id.Button_Play);
        // Leaving the screen stops playback while set_keep is off.
        controller.pause().stop();
        assertEquals(R.drawable.button_play, shownImage(play()));

        // With set_keep on, playback goes on past onStop.
        prefs().edit().putBoolean("set_keep", true).commit();
        controller.restart().start().resume();
        click(R.id.Button_Play);
        controller.pause().stop();
        assertEquals(R.drawable.button_play__, shownImage(play()));
        // Stops the kept playback so that it does not run into the next test.
        click(R.id.Button_Play);
        Thread.sleep(150);
    }
}
