/*
 * Covers the screens around the pads: the sliding menu, the settings, effects and about activities
 * that the menu or the logo opens, exit, and full-screen handling of bars and cutouts. A started
 * screen is built from the intent tDrums fired, and changes made there reach the main screen only
 * after restart, which runs onStart again. Menu checks call awaitBackground and then idle, because
 * the slide runs on a background task.
 */
package com.ralbedex.tdrums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Insets;
import android.preference.EditTextPreference;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

public class ScreensTest extends DrumsTest {
    /** Opens the screen that tDrums started last, as the system would. */
    private <T extends Activity> T opened(Class<T> screen) {
        // Checks that the screen started last is the expected class before building it from the
        // same intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void theMenuButtonSlidesTheMenuOpenAndClosed() throws Exception {
        start();
        ViewGroup menu = activity.findViewById(R.id.Menu);
        // One click opens the menu to 65 pixels, and the next closes it to 0.
        for (int height : new int[] {65, 0}) {
            click(R.id.MenuButton);
            awaitBackground();
            // 100 ms of looper time lets the slide's posted steps finish.
            idle(100);
            assertEquals(height, menu.getHeight());
        }
        String[] items = {"Load", "Save", "Settings", "About", "Exit"};
        for (int tag = 0; tag < 5; tag++) {
            assertEquals(items[tag], ((Button) menu.getChildAt(tag)).getText().toString());
        }
    }

    @Test
    @Config(qualifiers = "land-ldpi")
    public void theMenuOpensBelowADensityOfOne() throws Exception {
        start();
        click(R.id.MenuButton);
        awaitBackground();
        idle(100);
        // At ldpi the density is 0.75, so the open height is 65 × 0.75 = 48.75, cut to 48.
        assertEquals((int) (65 * 0.75f), activity.findViewById(R.id.Menu).getHeight());
    }

    @Test
    public void settingsEditEveryKeyAndANewVolumeAppliesBackOnTheMainScreen() throws Exception {
        start();
        menuItem(2);
        Settings settings = opened(Settings.class);
        // Every key listed must exist as a preference in the settings resource.
        String[] keys = {"set_alternative", "set_keypresses", "set_fullscreen", "set_velocity", "set_vibrate", "set_sensor",
            "set_sensorv", "set_sensorp", "set_screen", "set_volume", "set_tuning", "set_delay", "set_vtime", "set_loop", "set_keep"};
        for (String key : keys) {
            assertNotNull(key, settings.findPreference(key));
        }
        ((EditTextPreference) settings.findPreference("set_volume")).setText("50");
        settings.finish();
        // The new volume takes effect only once onStart runs again; 50 gives 0.5 squared = 0.25.
        restart();
        tap(1, 0.5f, 0.5f);
        assertEquals(0.25f, plays(R.raw.crnog).get(0).leftVolume, 1e-4);
    }

    @Test
    public void theLogoOpensEffectsWhereAChoiceAppliesBackOnTheMainScreen() throws Exception {
        prefs().edit().putBoolean("set_keypresses", false).commit();
        start();
        click(R.id.Logo);
        myEffects effects = opened(myEffects.class);
        ListView list = effects.findViewById(R.id.effects_list);
        assertEquals(5, list.getCount());
        // Row 0 is checked while no effect has been chosen.
        assertEquals(0, list.getCheckedItemPosition());
        shadowOf(list).performItemClick(1);
        assertTrue(effects.isFinishing());
        restart();
        tap(1, 0.5f, 0.5f);
        // Effect 1 adds two echoes by 181 ms, so there are three plays in all.
        idle(181);
        assertEquals(3, plays(R.raw.crnog).size());
    }

    @Test
    public void aboutShowsTheNameAndVersion() throws Exception {
        start();
        menuItem(3);
        myAbout about = opened(myAbout.class);
        assertEquals("tDrums", ((TextView) about.findViewById(R.id.about_name)).getText().toString());
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
    }

    @Test
    public void exitClosesTheApp() throws Exception {
        start();
        menuItem(4);
        // Exit finishes the activity rather than only closing the menu.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fullScreenHidesTheBarsAndClearsTheCutoutAndOffShowsThem() throws Exception {
        start();
        Window window = activity.getWindow();
        View parent = activity.findViewById(R.id.Parent);
        assertTrue((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // Full screen lets the layout reach into short-edge cutouts.
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, window.getAttributes().layoutInDisplayCutoutMode);
        assertTrue((window.getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
        // A cutout 80 pixels deep on the left edge.
        parent.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setDisplayCutout(new DisplayCutout(Insets.of(80, 0, 0, 0), null, null, null, null)).build());
        LinearLayout play = activity.findViewById(R.id.PlayG);
        // The play group's left margin is then expected to be 50.
        assertEquals(50, ((LinearLayout.LayoutParams) play.getLayoutParams()).leftMargin);

        prefs().edit().putBoolean("set_fullscreen", false).commit();
        // Turning the preference off and restarting undoes the flags, the cutout mode and the
        // margin.
        restart();
        assertEquals(0, window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT, window.getAttributes().layoutInDisplayCutoutMode);
        assertEquals(0, window.getDecorView().getSystemUiVisibility());
        assertEquals(0, ((LinearLayout.LayoutParams) play.getLayoutParams()).leftMargin);
    }
}
