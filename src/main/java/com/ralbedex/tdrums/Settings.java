/*
 * A single preference screen whose items all come from R.xml.settings, so every key, title and
 * default lives in that resource and not here.
 */
package com.ralbedex.tdrums;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Edits the default preferences that tDrums reads again in onStart.
 */
public class Settings extends PreferenceActivity {
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
