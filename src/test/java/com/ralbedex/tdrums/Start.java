/*
 * Launches tDrums once and writes the main screen's view tree to standard output, one view per
 * line, indented by depth. It asserts nothing, so it serves to look at the layout rather than to
 * check it.
 */
package com.ralbedex.tdrums;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts tDrums, the manifest's launcher activity, under Robolectric at a landscape size and prints
 * what its main screen shows. Run it with:
 * mvn -q test -Dtest=Start -Dmaven.test.redirectTestOutputToFile=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class Start {
    @Test
    public void show() {
        tDrums activity = Robolectric.setupActivity(tDrums.class);
        System.out.println(activity.getTitle() + " is running:");
        print(activity.findViewById(R.id.Parent), "  ");
    }

    private static void print(View view, String indent) {
        // Views without an id print none; the others print their resource entry name.
        String id = view.getId() == View.NO_ID ? "" : " " + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        String shown = view.getVisibility() == View.VISIBLE ? "" : " (hidden)";
        // Width and height are the sizes left by the layout pass that setup ran.
        System.out.println(indent + view.getClass().getSimpleName() + id + text + " " + view.getWidth() + "x" + view.getHeight() + shown);
        if (view instanceof ViewGroup) {
            // Recurses into every child, adding two spaces per level.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
