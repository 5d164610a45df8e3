package com.ralbedex.tdrums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class StartTest {
    @Test
    public void opensMainScreen() {
        tDrums activity = Robolectric.setupActivity(tDrums.class);
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.VremeTxt)).getText().toString());
        assertTrue(activity.findViewById(R.id.pad1).getWidth() > 0);
    }
}
