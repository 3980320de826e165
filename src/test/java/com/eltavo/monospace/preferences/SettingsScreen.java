package com.eltavo.monospace.preferences;

import static com.eltavo.monospace.Launcher.dialog;
import static com.eltavo.monospace.Launcher.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.eltavo.monospace.Launcher;
import com.eltavo.monospace.R;
import com.eltavo.monospace.library.LibraryActivity;
import com.eltavo.monospace.main.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;

/** Opens the settings and notes as the user does, and taps their rows and dialog items. */
public final class SettingsScreen {

    private SettingsScreen() {
    }

    /** Taps Settings in the library's menu and starts the activity it asks for. */
    public static PreferenceFragment open(LibraryActivity library) {
        shadowOf(library).clickMenuItem(R.id.settings);
        Intent next = shadowOf(library).getNextStartedActivity();
        MonospacePreferencesActivity settings = Robolectric.buildActivity(MonospacePreferencesActivity.class, next).setup().get();
        idle();
        // The preferences activity places its fragment in the content view, so it is looked up by
        // that id.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the row of the setting with this key. */
    public static void tap(PreferenceFragment settings, String key) {
        ListView list = settings.getView().findViewById(android.R.id.list);
        // Every row with the key is clicked; an unknown key clicks nothing and does not fail.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                list.performItemClick(null, i, 0);
            }
        }
        idle();
    }

    /** Ticks these items of the shown list dialog, then taps its positive button. */
    public static void pick(int... items) {
        MaterialDialog dialog = dialog();
        for (int item : items) {
            // Scrolling first, then idling, lets the list bind the item;
            // findViewHolderForAdapterPosition gives null for an item not laid out, and the click
            // would throw.
            dialog.getRecyclerView().scrollToPosition(item);
            idle();
            dialog.getRecyclerView().findViewHolderForAdapterPosition(item).itemView.performClick();
        }
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    /** Chooses this entry of a list setting's dialog. */
    public static void choose(int entry) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, entry, 0);
        idle();
    }

    /** Saves a note in the notes folder and opens it in the editor as the library's row does. */
    public static MainActivity openNote(String text) throws Exception {
        // Always the same file, so each call overwrites the note the previous call wrote.
        File note = new File(Environment.getExternalStorageDirectory(), "Monospace/Note.txt");
        // The result is not checked, since the folder may already exist.
        note.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(note)) {
            writer.write(text);
        }
        return Launcher.edit(note).get();
    }
}
