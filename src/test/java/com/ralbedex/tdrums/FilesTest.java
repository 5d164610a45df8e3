/*
 * Drives the load and save dialogs from the menu and checks the .trk files in the app's files
 * directory. Saving goes menu item, name field, save button, then an idle so the result toast or
 * question is posted; loading opens the list dialog and clicks or long-clicks its rows. The tests
 * cover naming and overwrite questions, size and format checks on load, browsing folders on
 * external storage, and deletion.
 */
package com.ralbedex.tdrums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class FilesTest extends DrumsTest {
    private File file(String name) {
        return new File(activity.getFilesDir(), name);
    }

    /** Types a name into the open save dialog and presses its save button. */
    private static void typeAndSave(Dialog save, String name) {
        ((EditText) save.findViewById(R.id.dialog_save_filename)).setText(name);
        save.findViewById(R.id.dialog_save_save).performClick();
    }

    private void saveAs(String name) {
        menuItem(1);
        typeAndSave(dialog(), name);
        // Lets the toast or the overwrite question that saving posts appear.
        idle(0);
    }

    private ListView openLoadList() {
        menuItem(0);
        return dialog().findViewById(R.id.dialog_load_list);
    }

    @Test
    public void saveWritesTheNamedTrackAndAsksBeforeOverwriting() throws Exception {
        start();
        recordTake();
        saveAs("beat");
        assertEquals("Saved", toast());
        // A take of two taps makes a nonempty file; its length is kept to recognise the overwrite
        // later.
        long length = file("beat.trk").length();
        assertTrue(length > 0);
        // Shrinks the file to one byte so the overwrite shows when the length comes back.
        Files.write(file("beat.trk").toPath(), new byte[] {1});
        // Typed with the extension this time; the question shows that the same beat.trk is meant,
        // not a beat.trk.trk.
        saveAs("beat.trk");
        assertEquals("Overwrite file?", question());
        // Nothing is written while the question is open.
        assertEquals(1, file("beat.trk").length());
        dialog().findViewById(R.id.dialog_box_yes).performClick();
        assertEquals(length, file("beat.trk").length());
    }

    @Test
    public void saveRefusesBadNamesAndAnEmptyTake() throws Exception {
        start();
        menuItem(1);
        Dialog save = dialog();
        // The empty name and names holding either kind of slash are all refused.
        for (String bad : new String[] {"", "/", "\\", "a/b"}) {
            typeAndSave(save, bad);
            assertEquals("Invalid filename", question());
            assertEquals(View.GONE, dialog().findViewById(R.id.dialog_box_yes).getVisibility());
            // The refusal shows only No, which leaves the save dialog open for the next name.
            dialog().findViewById(R.id.dialog_box_no).performClick();
        }
        // A valid name with nothing recorded still writes no file.
        typeAndSave(save, "empty");
        assertEquals("No active track", question());
        assertFalse(file("empty.trk").exists());
    }

    @Test
    public void loadListsTracksAndATappedOnePlays() throws Exception {
        // With set_loop off the playback ends by itself, so awaitBackground returns.
        prefs().edit().putBoolean("set_loop", false).putBoolean("set_keypresses", false).commit();
        start();
        recordTake();
        saveAs("beat");
        // A file without the .trk extension, which the list is expected to leave out.
        assertTrue(file("notes.txt").createNewFile());
        // A fresh activity has to find the track on disk rather than in memory.
        controller.pause().stop().destroy();
        start();
        ListView list = openLoadList();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("beat.trk", list.getAdapter().getItem(0));
        shadowOf(list).performItemClick(0);
        assertEquals("Loaded", toast());
        click(R.id.Button_Play);
        awaitBackground();
        idle(0);
        assertEquals(R.drawable.button_play, shownImage(activity.findViewById(R.id.Button_Play)));
        assertEquals(1, plays(R.raw.crnog).size());
        assertEquals(1, plays(R.raw.srednom).size());
    }

    @Test
    public void loadRefusesFilesOver48000BytesAndBrokenOnes() throws Exception {
        start();
        // One byte over 48000, which is refused as invalid.
        Files.write(file("big.trk").toPath(), new byte[48001]);
        // Exactly 48000 zero bytes pass the size check but do not read as a track.
        Files.write(file("broken.trk").toPath(), new byte[48000]);
        shadowOf(openLoadList()).performItemClick(0);
        assertEquals("Invalid track file", toast());
        // Lets the first load finish posting before the list is opened again.
        idle(0);
        shadowOf(openLoadList()).performItemClick(1);
        assertEquals("Load failed", toast());
    }

    @Test
    public void theSdCardBoxListsExternalFoldersThatCanBeEntered() throws Exception {
        start();
        File folder = new File(activity.getExternalFilesDir(null), "takes");
        assertTrue(folder.mkdirs() && new File(folder, "x.trk").createNewFile());
        ListView list = openLoadList();
        // Switches the list to external files, where folders show with a leading slash.
        dialog().findViewById(R.id.dialog_load_sdcard).performClick();
        assertEquals("/takes", list.getAdapter().getItem(0));
        shadowOf(list).performItemClick(0);
        // Inside a folder the list gains a ../ row ahead of its files.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("../", list.getAdapter().getItem(0));
        assertEquals("x.trk", list.getAdapter().getItem(1));
        // The ../ row leads back to the folder list.
        shadowOf(list).performItemClick(0);
        assertEquals("/takes", list.getAdapter().getItem(0));
    }

    @Test
    public void aLongPressDeletesAfterAskingAndLaterOverwritesStillAsk() throws Exception {
        start();
        recordTake();
        saveAs("a");
        saveAs("b");
        ListView list = openLoadList();
        Dialog load = dialog();
        // The listener is called directly with a null view, as a long press on the first row,
        // a.trk.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertEquals("Delete file?", question());
        assertTrue(file("a.trk").exists());
        dialog().findViewById(R.id.dialog_box_yes).performClick();
        assertFalse(file("a.trk").exists());
        assertEquals("Deleted", toast());
        // The open list is refreshed at once and drops the deleted row.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("b.trk", list.getAdapter().getItem(0));
        load.findViewById(R.id.dialog_load_close).performClick();
        idle(0);
        // Deleting a file leaves the recorded take in place, so recording still asks first.
        click(R.id.Button_Rec);
        assertEquals("Overwrite active track?", question());
    }
}
