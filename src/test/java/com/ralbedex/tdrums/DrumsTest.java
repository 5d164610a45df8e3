/*
 * Base for the activity tests. start launches tDrums with AsyncTasks run on counted threads, so
 * awaitBackground can wait for sample loading, menu slides and playback before the main looper is
 * idled. Helpers turn fractions of a pad into touches on Container, click views and menu items,
 * and read back the latest dialog, toast, shown drawable and SoundPool playbacks. Each test sets
 * the preferences it needs, then calls start itself, and finishBackgroundTasks drains threads and
 * the looper afterwards.
 */
package com.ralbedex.tdrums;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSoundPool.Playback;
import org.robolectric.shadows.ShadowToast;

/** Starts tDrums as the launcher does, landscape, and uses its pads, buttons and dialogs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public abstract class DrumsTest {
    ActivityController<tDrums> controller;
    tDrums activity;
    /**
     * Read by reflection from a static field of tDrums, so it is set only once start has run.
     */
    SoundPool soundPool;

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    void start() throws Exception {
        // Set before the activity is built, because setup already launches the loading task that
        // must be counted.
        ShadowPausedAsyncTask.overrideExecutor(COUNTED);
        controller = Robolectric.buildActivity(tDrums.class).setup();
        activity = controller.get();
        awaitBackground();
        // The field is static, hence get(null); it is read so plays can be inspected through its
        // shadow.
        Field pool = tDrums.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        soundPool = (SoundPool) pool.get(null);
    }

    /**
     * Static and shared by all tests, so awaitBackground sees zero only once every task of every
     * earlier test has ended.
     */
    private static final AtomicInteger RUNNING = new AtomicInteger();

    /** Runs each AsyncTask on a thread of its own, counting those that have not ended. */
    private static final Executor COUNTED = task -> {
        RUNNING.incrementAndGet();
        new Thread(() -> {
            try {
                task.run();
            } finally {
                RUNNING.decrementAndGet();
            }
        }).start();
    };

    /**
     * Waits, with the main looper still, for SoundLoader, MenuSlideTask or PlaybackTask to end. The
     * slide sets the menu's alpha from its own thread, which must not race a layout pass.
     */
    static void awaitBackground() {
        // At most 300 waits of 10 ms, about three seconds; if tasks still run after that it
        // returns anyway.
        for (int i = 0; i < 300 && RUNNING.get() > 0; i++) {
            LockSupport.parkNanos(10_000_000);
        }
    }

    /** Lets background tasks end in their own test, not post into the next. */
    @After
    public void finishBackgroundTasks() {
        awaitBackground();
        // Runs what the ended tasks posted to the main looper without moving its clock.
        idle(0);
    }

    /** Runs onStop and onStart again, as coming back from another screen does. */
    void restart() {
        controller.pause().stop().restart().start().resume();
    }

    static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs every message due by then; 0 runs
        // only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A touch on pad 1 or 2 at fx, fy of its width and height, in Container's coordinates. */
    void touch(int action, int pad, float fx, float fy, float pressure, float size) {
        View p = activity.findViewById(pad == 1 ? R.id.pad1 : R.id.pad2);
        // Container's x starts left1's width before the pads, so that width is added: fx 0.5 lands
        // at left1's width plus the pad's left plus half its width.
        float x = activity.findViewById(R.id.left1).getWidth() + p.getLeft() + fx * p.getWidth();
        float y = p.getTop() + fy * p.getHeight();
        // Down and event times are 0, with one pointer at the given pressure and size, the two
        // values velocity can be taken from.
        activity.findViewById(R.id.Container).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, pressure, size, 0, 1, 1, 0, 0));
    }

    void touch(int action, int pad, float fx, float fy) {
        touch(action, pad, fx, fy, 1, 1);
    }

    void tap(int pad, float fx, float fy) {
        touch(MotionEvent.ACTION_DOWN, pad, fx, fy);
        touch(MotionEvent.ACTION_UP, pad, fx, fy);
    }

    void click(int id) {
        activity.findViewById(id).performClick();
    }

    /** Clicks the menu item with this tag: 0 load, 1 save, 2 settings, 3 about, 4 exit. */
    void menuItem(int tag) {
        ((ViewGroup) activity.findViewById(R.id.Menu)).getChildAt(tag).performClick();
        awaitBackground();
    }

    /** Records a take of one hit on each pad. */
    void recordTake() throws InterruptedException {
        recordTake(0);
    }

    /** Records a take of one hit on pad 1 and, gapMs later, one on pad 2. */
    void recordTake(long gapMs) throws InterruptedException {
        click(R.id.Button_Rec);
        tap(1, 0.5f, 0.5f);
        // A real sleep, because the take's times come from the wall clock, not the looper's.
        Thread.sleep(gapMs);
        tap(2, 0.5f, 0.5f);
        click(R.id.Button_Rec);
    }

    static int shownImage(ImageView image) {
        // Gives the resource id the drawable was inflated from, so button states are compared by
        // drawable resource.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The question or message of the latest confirm dialog. */
    static String question() {
        return ((TextView) dialog().findViewById(R.id.dialog_box_text)).getText().toString();
    }

    static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    List<Playback> plays(int raw) {
        // Only the plays started from this raw resource, in the order they happened.
        return shadowOf(soundPool).getResourcePlaybacks(raw);
    }
}
