package com.eltavo.monospace.library;

import static android.Manifest.permission.GET_ACCOUNTS;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static com.eltavo.monospace.Launcher.await;
import static com.eltavo.monospace.Launcher.dialog;
import static com.eltavo.monospace.Launcher.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.eltavo.monospace.Launcher;
import com.eltavo.monospace.R;
import com.eltavo.monospace.Utils;
import com.eltavo.monospace.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** The library screen's jobs, each done as a user would from the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class LibraryActivityTest {

    private static final long HOUR = 3600_000L;
    private static final String AD = "Advertisement: Monospace Pro | 31 words | Just now";

    private static File dir() {
        return new File(Environment.getExternalStorageDirectory(), "Monospace");
    }

    /** Writes a note (the folder existing means no tutorials are made) changed age ms ago. */
    private static File note(String name, String text, long age) throws Exception {
        dir().mkdirs();
        File file = new File(dir(), name + ".txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes());
        }
        file.setLastModified(System.currentTimeMillis() - age);
        return file;
    }

    private static List<String> rows(LibraryActivity activity) {
        idle();
        return Launcher.rows(activity);
    }

    private static void tap(LibraryActivity activity, String title, boolean longPress) {
        View row = Launcher.row(activity, title);
        if (longPress) {
            // A finger held past the long-press time, then lifted.
            row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            row.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 1, 1, 0));
        } else row.performClick();
        idle();
    }

    /** The Back key as the window gets it. */
    private static void back(LibraryActivity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private static MaterialDialog newNoteDialog(LibraryActivity activity) {
        activity.findViewById(R.id.fab).performClick();
        idle();
        return dialog();
    }

    private static void press(MaterialDialog dialog, DialogAction action) {
        dialog.getActionButton(action).performClick();
        idle();
    }

    private static String title(LibraryActivity activity) {
        return activity.mToolbarTextView.getText().toString();
    }

    private static void assertOpensEditor(LibraryActivity activity, File note) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(note.toURI(), next.getSerializableExtra("uri"));
    }

    @Test
    public void hashtagsGroupNotesAndOpenOneLevelAtATime() throws Exception {
        note("a", "hello world\n#work#ideas", 0);
        note("b", "one two three\n#work", 2 * HOUR);
        note("c", "kept here\n#nosync", 3 * HOUR);
        note("d", "later\n#*todo#soon", 4 * HOUR);
        LibraryActivity activity = Launcher.startLibrary().get();
        List<String> top = Arrays.asList("*todo | 1 file", "Work | 2 files", AD, "c | 3 words | 3 hours ago");
        assertEquals(top, rows(activity));

        tap(activity, "Work", false);
        assertEquals("Work", title(activity));
        assertEquals(Arrays.asList("Ideas | 1 file", "b | 4 words | 2 hours ago"), rows(activity));
        tap(activity, "Ideas", false);
        assertEquals("Ideas", title(activity));
        assertEquals(Arrays.asList("a | 3 words | Just now"), rows(activity));

        back(activity);
        assertEquals("Work", title(activity));
        back(activity);
        assertEquals("Monospace", title(activity));
        assertEquals(top, rows(activity));
        // A tag with a character that regular expressions treat as special.
        tap(activity, "*todo", false);
        assertEquals(Arrays.asList("Soon | 1 file"), rows(activity));
        back(activity);
        assertEquals("Monospace", title(activity));
        back(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstStartWithStorageGrantedAndAccountsDeniedStillShowsNotes() {
        ActivityController<LibraryActivity> controller = Robolectric.buildActivity(LibraryActivity.class).create();
        LibraryActivity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++)
            results[i] = GET_ACCOUNTS.equals(request.requestedPermissions[i]) ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        controller.start().resume().visible();
        // Drive sync is off, so the accounts permission is not needed.
        assertEquals(Arrays.asList("Example | 1 file", "MonospaceTutorials | 4 files", AD), rows(activity));
    }

    @Test
    public void rowsShowNameWordsAndAgeOrTheEncryptedLabel() throws Exception {
        note("Meeting notes", "three short words", 90_000L);
        note("Old", "x y", 25 * HOUR);
        note("vault", Utils.base64Encode("top secret\n#encrypted") + "\n" + Utils.sha256("pw"), 5 * 60_000L);
        assertEquals(Arrays.asList(AD, "Meeting notes | 3 words | 1 minute ago", "vault | Encrypted", "Old | 2 words | 1 day ago"),
                rows(Launcher.startLibrary().get()));
    }

    @Test
    public void newNoteAsksTitleThenCreatesHeadedNoteAndOpensIt() throws Exception {
        LibraryActivity activity = Launcher.startLibrary().get();
        MaterialDialog dialog = newNoteDialog(activity);
        assertFalse(dialog.getActionButton(DialogAction.POSITIVE).isEnabled());

        dialog.getInputEditText().setText("Groceries");
        press(dialog, DialogAction.POSITIVE);
        File note = new File(dir(), "Groceries.txt");
        assertEquals("# Groceries \n\n", Utils.readFile(note));
        assertFalse(dialog.isShowing());
        assertOpensEditor(activity, note);
    }

    @Test
    public void newNoteInsideHashtagCarriesTheTag() throws Exception {
        note("b", "text\n#work#ideas", 0);
        LibraryActivity activity = Launcher.startLibrary().get();
        tap(activity, "Work", false);
        tap(activity, "Ideas", false);
        MaterialDialog dialog = newNoteDialog(activity);
        dialog.getInputEditText().setText("Plan");
        press(dialog, DialogAction.POSITIVE);
        assertEquals("# Plan \n\n#Work#ideas", Utils.readFile(new File(dir(), "Plan.txt")));
    }

    @Test
    public void existingTitleInAnyCaseKeepsDialogOpenWithToast() throws Exception {
        note("Groceries", "milk\n#shopping", 0);
        note("other", "x\n#misc", 0);
        LibraryActivity activity = Launcher.startLibrary().get();
        // From inside a hashtag that does not hold the note.
        tap(activity, "Misc", false);
        MaterialDialog dialog = newNoteDialog(activity);
        dialog.getInputEditText().setText("GROCERIES");
        press(dialog, DialogAction.POSITIVE);
        assertTrue(dialog.isShowing());
        assertEquals("A note with this name already exists", ShadowToast.getTextOfLatestToast());
        assertEquals(3, dir().list().length);
    }

    @Test
    public void autoNameNamesTheNoteByTheTime() throws Exception {
        LibraryActivity activity = Launcher.startLibrary().get();
        press(newNoteDialog(activity), DialogAction.NEUTRAL);
        File[] made = dir().listFiles((d, name) -> name.matches("\\d{4}-\\d\\d-\\d\\d : \\d\\d:\\d\\d:\\d\\d\\.txt"));
        assertEquals(1, made.length);
        assertOpensEditor(activity, made[0]);
    }

    @Test
    public void sortByNameIsKeptAcrossStarts() throws Exception {
        note("apple", "a a", 2 * HOUR);
        note("banana", "b b", HOUR);
        LibraryActivity activity = Launcher.startLibrary().get();
        assertEquals(Arrays.asList(AD, "banana | 2 words | 1 hour ago", "apple | 2 words | 2 hours ago"), rows(activity));

        shadowOf(activity).clickMenuItem(R.id.sort_by);
        idle();
        dialog().getRecyclerView().getChildAt(0).performClick();
        List<String> byName = Arrays.asList(AD, "apple | 2 words | 2 hours ago", "banana | 2 words | 1 hour ago");
        assertEquals(byName, rows(activity));
        assertEquals(byName, rows(Launcher.startLibrary().get()));
    }

    @Test
    public void searchListsMatchingNotesAndBackShowsTheLibrary() throws Exception {
        note("a", "Hello world\n#work", 0);
        note("b", "goodbye", HOUR);
        LibraryActivity activity = Launcher.startLibrary().get();
        List<String> library = rows(activity);
        MenuItem search = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("hELLO", false);
        assertEquals(Arrays.asList("a | 3 words | Just now"), rows(activity));

        back(activity);
        assertFalse(search.isActionViewExpanded());
        assertEquals(library, rows(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void darkModeToggleRestartsDarkAndIsKept() throws Exception {
        LibraryActivity activity = Launcher.startLibrary().get();
        shadowOf(activity).clickMenuItem(R.id.dark_toggle);
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(LibraryActivity.class.getName(), restart.getComponent().getClassName());

        int white = 0xDEFFFFFF;
        assertEquals(white, Launcher.startLibrary(restart).get().mToolbarTextView.getCurrentTextColor());
        assertEquals(white, Launcher.startLibrary().get().mToolbarTextView.getCurrentTextColor());
    }

    @Test
    public void longPressDeleteConfirmsThenRemovesFileAndRow() throws Exception {
        File note = note("old", "bye", 0);
        LibraryActivity activity = Launcher.startLibrary().get();
        shadowOf(activity).clearNextStartedActivities();
        tap(activity, "old", true);
        assertNull(shadowOf(activity).getNextStartedActivity());
        press(dialog(), DialogAction.POSITIVE);
        MaterialDialog confirm = dialog();
        assertEquals("Delete this note?", confirm.getTitleView().getText().toString());
        assertTrue(note.exists());

        press(confirm, DialogAction.POSITIVE);
        assertFalse(note.exists());
        assertEquals(Arrays.asList(AD), rows(activity));
    }

    @Test
    public void longPressRenameRenamesAndRefusesAnExistingName() throws Exception {
        note("draft", "some text", 0);
        note("taken", "other", HOUR);
        LibraryActivity activity = Launcher.startLibrary().get();
        tap(activity, "draft", true);
        press(dialog(), DialogAction.NEGATIVE);
        MaterialDialog rename = dialog();
        rename.getInputEditText().setText("taken");
        press(rename, DialogAction.POSITIVE);
        assertTrue(rename.isShowing());
        assertEquals("A file with this name already exists", ShadowToast.getTextOfLatestToast());

        rename.getInputEditText().setText("final");
        press(rename, DialogAction.POSITIVE);
        // The rename runs on a thread, which then reloads the list.
        await(() -> !new File(dir(), "draft.txt").exists() && Launcher.rows(activity).contains("final | 2 words | Just now"));
    }

    @Test
    public void sharedTextBecomesANewNoteAndOpensIt() throws Exception {
        Intent share = new Intent(RuntimeEnvironment.getApplication(), LibraryActivity.class)
                .setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared words");
        LibraryActivity activity = Launcher.startLibrary(share).get();
        MaterialDialog dialog = dialog();
        dialog.getInputEditText().setText("Shared");
        press(dialog, DialogAction.POSITIVE);
        File note = new File(dir(), "Shared.txt");
        assertEquals("# Shared \n\nshared words", Utils.readFile(note));
        assertOpensEditor(activity, note);

        // The shared text goes into that note only.
        dialog = newNoteDialog(activity);
        dialog.getInputEditText().setText("Next");
        press(dialog, DialogAction.POSITIVE);
        assertEquals("# Next \n\n", Utils.readFile(new File(dir(), "Next.txt")));
    }
}
