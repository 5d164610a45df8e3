package com.ralbedex.tdrums;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSoundPool.Playback;

/** Starts tDrums as the launcher does, landscape, and touches its pads. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public abstract class DrumsTest {
    ActivityController<tDrums> controller;
    tDrums activity;

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    void start() throws Exception {
        controller = Robolectric.buildActivity(tDrums.class).setup();
        activity = controller.get();
        // SoundLoader runs on the serial executor: a task queued after it ends after it.
        FutureTask<Void> marker = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        marker.get();
    }

    /** Runs onStop and onStart again, as coming back from another screen does. */
    void restart() {
        controller.pause().stop().restart().start().resume();
    }

    /** A touch on pad 1 or 2 at fx, fy of its width and height, in Container's coordinates. */
    boolean touch(int action, int pad, float fx, float fy) {
        View p = activity.findViewById(pad == 1 ? R.id.pad1 : R.id.pad2);
        float x = activity.findViewById(R.id.left1).getWidth() + p.getLeft() + fx * p.getWidth();
        float y = p.getTop() + fy * p.getHeight();
        return activity.findViewById(R.id.Container).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    void tap(int pad, float fx, float fy) {
        touch(MotionEvent.ACTION_DOWN, pad, fx, fy);
        touch(MotionEvent.ACTION_UP, pad, fx, fy);
    }

    static List<Playback> plays(int raw) throws Exception {
        Field f = tDrums.class.getDeclaredField("soundPool");
        f.setAccessible(true);
        return shadowOf((SoundPool) f.get(null)).getResourcePlaybacks(raw);
    }
}
