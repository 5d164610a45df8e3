/*
 * Checks that the launch intent opens tDrums and that the first screen shows its pads, buttons and
 * ad view, a zero clock, a closed menu and six loaded samples.
 */
package com.ralbedex.tdrums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends DrumsTest {
    @Test
    public void opensTheMainScreenAndLoadsTheSixSamples() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.ralbedex.tdrums");
        assertEquals(tDrums.class.getName(), launch.getComponent().getClassName());
        start();
        for (int id : new int[] {R.id.pad1, R.id.pad2, R.id.Button_Rec, R.id.Button_Play, R.id.Logo, R.id.MenuButton, R.id.adView}) {
            // isShown needs the view and all its parents to be visible, and a width above 0 rules
            // out a view collapsed by the layout.
            assertTrue(activity.findViewById(id).isShown() && activity.findViewById(id).getWidth() > 0);
        }
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.VremeTxt)).getText().toString());
        assertEquals(0, activity.findViewById(R.id.Menu).getHeight());
        int[] samples = {R.raw.crnog, R.raw.srednog, R.raw.krajnog, R.raw.srednom, R.raw.crnom, R.raw.krajnom};
        // Keys 3 to 8 map in order to the six samples, key 3 to crnog and key 8 to krajnom; a
        // nonzero stream id shows the sample played.
        for (int key = 3; key <= 8; key++) {
            assertTrue(tDrums.playSustained(key, 1, 1, 1) != 0);
            assertEquals(1, plays(samples[key - 3]).size());
        }
    }
}
