/*
 * A one-list screen that writes a single preference and closes; the main screen only picks the
 * choice up when it starts again.
 */
package com.ralbedex.tdrums;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the five sound effects with the current one marked. Choosing one stores its number as
 * set_effect, which tDrums reads in onStart, and closes the screen.
 */
public class myEffects extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.effects);
        ListView list = findViewById(R.id.effects_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice,
                getResources().getStringArray(R.array.effect_names)));
        // The checked row is taken from tDrums.soundMode, so list positions and the stored effect
        // numbers share one order, 0 through 4.
        list.setItemChecked(tDrums.soundMode, true);
        list.setOnItemClickListener((parent, view, i, id) -> {
            // The row position is stored as a string, in the same form the tests write; picking
            // the second row stores "1".
            PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString("set_effect", String.valueOf(i)).apply();
            finish();
        });
    }
}
